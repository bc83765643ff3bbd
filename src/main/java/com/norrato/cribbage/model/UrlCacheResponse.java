/*
 * Serves a cached response from a header map and a byte buffer, and adds one header entry whose
 * single value records cacheTime. getBody builds a new stream over a copy of the buffer on each
 * call, so the body can be read repeatedly.
 */
package com.norrato.cribbage.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlCacheResponse extends CacheResponse {

	public static final String URL_CACHE_RESPONSE = "UrlCacheResponse";
	Map<String, List<String>> headers;
	ByteArrayOutputStream body;
	long cacheTime;

	public UrlCacheResponse(Map<String, List<String>> map, OutputStream out, long cacheTime) {
		super();
		this.headers = new HashMap<String, List<String>>();
		// The cast means the stream passed in must be a ByteArrayOutputStream; any other stream
		// throws ClassCastException here.
		this.body = (ByteArrayOutputStream) out;
		this.cacheTime = cacheTime;
		List<String> cacheTimeList = new ArrayList<String>();
		cacheTimeList.add("CacheTime:" + cacheTime);
		headers.putAll(map);
		// This runs after putAll, so it replaces any entry under the same key that came from map.
		headers.put(URL_CACHE_RESPONSE, cacheTimeList);
	}

	@Override
	public InputStream getBody() {
		return new ByteArrayInputStream(body.toByteArray());
	}

	public long getCacheTime() {
		return cacheTime;
	}

	@Override
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * Only the field changes; the header value keeps the time given to the constructor.
	 */
	public void setCacheTime(long cacheTime) {
		this.cacheTime = cacheTime;
	}

}
