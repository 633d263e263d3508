/*
 * Handles the answer to MemberSession.refreshStats. It copies the accepted and uploaded counts
 * into the session, broadcasts "member-update" and saves the file. Any outcome clears
 * statsLoading. After a failed request statsRefreshTime is left unchanged; after any answered one
 * it is set, even if parsing fails.
 */
package com.elbevik.android.instant.member;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

final class StatsRefreshCallback implements ResponseListener {
	private MemberSession session;

	StatsRefreshCallback(MemberSession memberSession) {
		this.session = memberSession;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		// Set before parsing, so a null or unreadable body still waits ten minutes before
		// getNbMediaAccepted tries again.
		this.session.statsLoading = false;
		this.session.statsRefreshTime = System.currentTimeMillis();
		try {
			JSONObject data = response.toJsonObject();
			// A null body leaves the counts unchanged and sends no broadcast.
			if (data == null)
				return;

			try {
				this.session.nbMediaAccepted = (data.has("nb_media_accepted") ? data
						.getInt("nb_media_accepted") : 0);
				this.session.nbMediaUploaded = (data.has("nb_media_uploaded") ? data
						.getInt("nb_media_uploaded") : 0);
				Intent intent = new Intent("member-update");
				LocalBroadcastManager.getInstance(ElbevikApp.getInstance())
						.sendBroadcast(intent);

				this.session.saveMember();
			} catch (JSONException e) {
				// Both this exception and HttpStatusException are caught below, so a bad body ends
				// without broadcast, save or report.
				throw new StatsException("Unable to set user stats", 6004);
			}
		} catch (StatsException e) {
		} catch (HttpStatusException e) {
		}
	}

	@Override
	public final void onFailure(ApiResponse res) {
		this.session.statsLoading = false;
	}
}
