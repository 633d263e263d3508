/*
 * An ordered list of name-value pairs, sent either as a URL-encoded form string or as a multipart
 * entity with an attached file body.
 */
package com.elbevik.android.net;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public final class RequestParams extends ArrayList<NameValuePair> {
	/**
	 * Read only by buildEntity, which adds it as the "file" part.
	 */
	private ProgressFileBody body;

	public final ProgressFileBody getBody() {
		return body;
	}

	public final void setBody(ProgressFileBody body) {
		this.body = body;
	}

	/**
	 * Each pair is added under its own name, in list order; the body, which must be set, goes last as
	 * "file".
	 */
	public final MultipartEntity buildEntity()
			throws UnsupportedEncodingException {
		MultipartEntity entity = new MultipartEntity();
		java.util.Iterator<NameValuePair> i = iterator();
		NameValuePair nameValuePair;

		while (i.hasNext()) {
			nameValuePair = i.next();
			entity.addPart(nameValuePair.getName(), new StringBody(nameValuePair.getValue()));
		}
		entity.addPart("file", body);
		return entity;
	}

	@Override
	public final String toString() {
		// For the pairs a=1 and b=x y, the result is a=1&b=x+y, encoded as UTF-8.
		return URLEncodedUtils.format(this, "UTF-8");
	}
}
