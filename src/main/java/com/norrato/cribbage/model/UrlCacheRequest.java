/*
 * Supplies the stream into which a java.net response cache writes a response body; by default the
 * stream is an in-memory ByteArrayOutputStream.
 */
package com.norrato.cribbage.model;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

public class UrlCacheRequest extends CacheRequest {

	final OutputStream body;

	public UrlCacheRequest() {
		body = new ByteArrayOutputStream();
	}

	public UrlCacheRequest(OutputStream body) {
		this.body = body;
	}

	@Override
	public void abort() {
		// Do nothing.
	}

	@Override
	public OutputStream getBody() {
		return body;
	}

}
