/*
 * In-memory ResponseCache that maps each URI to a UrlCacheResponse built from the connection's
 * headers, the request's body and the time it was stored. get returns nothing for entries with no
 * headers or older than cacheInterval seconds, and removes them. The map is a plain HashMap that
 * clearCache empties.
 */
package com.norrato.cribbage.model;

import android.util.Log;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlResponseCache extends ResponseCache {

	/**
	 * Age limit in seconds; 0 or less turns expiry off.
	 */
	int cacheInterval = 0;
	Map<URI, CacheResponse> mCache = new HashMap<URI, CacheResponse>();

	public UrlResponseCache(int cacheInterval)
	{
		super();
		Log.d("ResponseCache","Setup Response Cache");
		this.cacheInterval = cacheInterval;
	}
	
	public void clearCache()
	{
		mCache.clear();
	}
	
	@Override
	public CacheResponse get(
		URI uri,
		String requestMethod,
		Map<String,List<String>> requestHeaders) {
		Log.d("ResponseCache","Checking Response Cache for:" + uri.toString() );
		CacheResponse response = mCache.get(uri);
		CacheResponse checkedResponse = null;
		// Only keep cached responses that carry headers.
		try {
			// An entry with null or empty headers, or whose headers throw, is removed and reported
			// as a miss.
			if ( null != response  &&  null != response.getHeaders() ) {
				Map<String,List<String>> responseHeaders = response.getHeaders();
				if (  !responseHeaders.isEmpty() ) {
					Log.d("ResponseCache", "Headers:" +responseHeaders.toString());
					checkedResponse = response;
				} else {
					// Remove response from cache
					mCache.remove(uri);
				}
			} else {
				// Remove response from cache
				mCache.remove(uri);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Remove response from cache
			mCache.remove(uri);
		}
		if (checkedResponse != null && checkedResponse instanceof UrlCacheResponse) {
			Log.d("ResponseCache", "Checking timeout...");
			// check timeout
			long time = ((UrlCacheResponse)checkedResponse).getCacheTime();
			// Whole seconds are truncated: with an interval of 90, an age of 90.9 s stays cached
			// and 91 s is removed.
			long elapsedSeconds = (System.currentTimeMillis() - time)/1000;
			Log.d("ResponseCache", "elapsedSeconds:"+elapsedSeconds);
			if (cacheInterval > 0 && elapsedSeconds > cacheInterval) {
				Log.d("ResponseCache", "removing from cache interval is:"+cacheInterval);
				mCache.remove(uri);
				checkedResponse = null;
			}
		}
		return checkedResponse;
	}

	public int getCacheInterval() {
		return cacheInterval;
	}

	@Override
	public CacheRequest put(URI uri, URLConnection conn) {
		CacheRequest request = new UrlCacheRequest();
		try {
			// The key becomes the connection's own URL as a URI; if that conversion fails the
			// passed uri is kept.
			uri = conn.getURL().toURI();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// The response takes the request's body at put time and is stamped with the current time
		// for the expiry check.
		CacheResponse response = new UrlCacheResponse(conn.getHeaderFields(),
			((UrlCacheRequest)request).getBody(),
			System.currentTimeMillis());
		Log.d("ResponseCache","Put Response Cache for:" + uri.toString() );
		mCache.put(uri, response);
		return request;
	}
	
	public void setCacheInterval(int cacheInterval) {
		this.cacheInterval = cacheInterval;
	}
}
