/*
 * A ClientProtocolException that also carries a status code: either an HTTP status or a negative
 * code such as -1 or -2.
 */
package com.elbevik.android.net;

import org.apache.http.client.ClientProtocolException;

public final class HttpStatusException
		extends ClientProtocolException {
	private final int statusCode;

	public HttpStatusException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public final int getStatusCode() {
		return this.statusCode;
	}
}
