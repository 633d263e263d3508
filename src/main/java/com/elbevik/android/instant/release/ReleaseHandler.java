/*
 * Applies the server reply to a Release upload. On success it stores the returned release_id,
 * marks the release upload-complete, saves it and notifies the optional callback.
 */
package com.elbevik.android.instant.release;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for {@link Release} upload
 */
final class ReleaseHandler implements ResponseListener {

	private Release release;
	private UploadCallback listener;
	
	ReleaseHandler(Release owner, Release release, UploadCallback listener) {
		this.release = release;
		this.listener = listener;
	}
	
	@Override
	public final void onSuccess(ApiResponse response) {
		try {
			JSONObject data = response.toJsonObject();
			release.setElbevikId(data.getInt("release_id"));
			release.setStatus(Release.STATUS_UPLOADING_COMPLETE);
			release.save();
			if (listener != null) {
				listener.onUploadSuccess();
			}
		} catch (HttpStatusException e) {
			// An HTTP status error or unreadable JSON is rerouted to onFailure, with the status
			// code, or -3 for JSON, set as the response state.
			response.setState(e.getStatusCode());
			onFailure(response);
		} catch (JSONException e) {
			response.setState(-3);
			onFailure(response);
		}
	}

	@Override
	public final void onFailure(ApiResponse response) {
		// The callback may be null, and then failures pass silently.
		if (listener != null) {
			listener.onUploadFailure();
		}
	}
}
