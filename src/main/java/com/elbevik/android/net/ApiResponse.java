/*
 * Turns an HTTP response into a body string or an HttpStatusException, then carries the result to
 * a listener. The HTTP client calls handleResponse, which passes straight to parseResponse.
 * Callers later set the state and call notifyHandler, which calls onSuccess when the state is 0
 * and onFailure otherwise. toJsonObject and toJsonArray parse the stored body text again on each
 * call.
 */
package com.elbevik.android.net;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse implements ResponseHandler<String> {
	private byte[] rawBody;
	private String body;
	/**
	 * Zero means success to notifyHandler; any other value sends the response to onFailure.
	 */
	private int state = 0;
	private ResponseListener handler;
	
	private String parseResponse(HttpResponse response) throws IOException {
		StatusLine lineAndStatus;
		String errorText;
		int errorCode;
		errorCode = 0;
		HttpEntity responseEntity = null;

		lineAndStatus = response.getStatusLine();
		responseEntity = response.getEntity();

		// Any status other than 200 ends in an HttpStatusException; the body, when present,
		// supplies the message and code.
		if (lineAndStatus.getStatusCode() != HttpStatus.SC_OK) {

			if (responseEntity == null) {
				throw new HttpStatusException(lineAndStatus.getStatusCode(),
						lineAndStatus.getReasonPhrase());
			}

			// The HttpStatusException thrown below is neither a JSONException nor an
			// UnknownHostException, so it passes out of this try unchanged.
			try {

				final JSONObject json = JSONObjectInstrumentation.init(EntityUtils.toString(responseEntity));
				// A body with no "error" key makes get throw JSONException, which becomes code -1.
				errorText = (String) json.get("error");

				// Prefer the API's own error code over the HTTP status.
				errorCode = json.has("code") ? Integer
						.parseInt(json.getString("code")) : lineAndStatus
						.getStatusCode();

				// For a 404 whose body is {"error":"x","code":"17"}, the exception carries 17 and
				// "x"; without "code" it carries 404.
				throw new HttpStatusException(errorCode, errorText);

			} catch (JSONException jex) {
				throw new HttpStatusException(-1, "Error when parsing API response");
			} catch (UnknownHostException e) {
				throw new HttpStatusException(-2, "Connection failed");
			}
		}

		// On a 200 with no entity, body keeps what it held before, which is null unless setBody
		// was called.
		if (null != responseEntity) {
			rawBody = EntityUtils.toByteArray(responseEntity);
			// The bytes are decoded with the platform's default charset.
			body = new String(rawBody);
		}

		return body;
	}

	public final String getBody() {
		return body;
	}

	public final void setState(int code) {
		state = code;
	}

	public final void setHandler(ResponseListener handler) {
		this.handler = handler;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final JSONObject toJsonObject() throws HttpStatusException {
		JSONObject json;
		try {
			json = JSONObjectInstrumentation.init(body);
		} catch (JSONException je) {
			throw new HttpStatusException(-1, "Unable to parse response");
		}
		return json;
	}

	public final JSONArray toJsonArray() throws HttpStatusException {
		JSONArray json;
		try {
			json = JSONArrayInstrumentation.init(body);
		} catch (JSONException je) {
			throw new HttpStatusException(-1, "Unable to parse response");
		}
		return json;
	}

	public final byte[] getRawBody() {
		return rawBody;
	}

	public final int getState() {
		return state;
	}

	public final void notifyHandler() {
		if (handler != null) {
			if (state == 0)
				handler.onSuccess(this);
			else {
				handler.onFailure(this);
			}
		}
	}

	@Override
	public final String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		return parseResponse(response);
	}
}
