/*
 * Handles the answer to MemberSession.sync. It passes the returned JSON array to Release.importAll
 * and reports success or failure to the optional UploadCallback.
 */
package com.elbevik.android.instant.member;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;

final class SyncCallback implements ResponseListener {
	private UploadCallback callback;

	SyncCallback(MemberSession memberSession,
			UploadCallback cb) {
		this.callback = cb;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		try {
			Release.importAll(response.toJsonArray());

			if (this.callback != null)
				this.callback.onUploadSuccess();
		} catch (HttpStatusException e) {
			// An unreadable body is marked with state -3 and then follows the failure path.
			response.setState(-3);
			onFailure(response);
		}
	}

	@Override
	public final void onFailure(ApiResponse response) {
		if (this.callback != null)
			this.callback.onUploadFailure();
	}
}
