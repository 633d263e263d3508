/*
 * Handles the answer to a member data request from MemberSession.refreshMember. It copies the
 * profile fields and credits into the session and broadcasts "member-update". It saves the file
 * and reports onUploadSuccess to the optional UploadCallback. Any failure clears memberLoading and
 * reports onUploadFailure.
 */
package com.elbevik.android.instant.member;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

final class RefreshCallback implements ResponseListener {
	private UploadCallback callback;
	private MemberSession session;

	RefreshCallback(MemberSession memberSession, UploadCallback callback) {
		this.session = memberSession;
		this.callback = callback;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		try {
			// The flag is cleared and the time set before parsing, so a response that fails to
			// parse still waits ten minutes before getNbCredits tries again.
			this.session.memberLoading = false;
			this.session.memberRefreshTime = System.currentTimeMillis();
			JSONObject member = response.toJsonObject();

			try {
				this.session.memberId = (member.has("id") ? member
						.getLong("id") : 0L);
				// A missing or JSON-null text field becomes null. id, country_id, nb_credits and
				// state default to 0 only when the key is missing.
				this.session.firstName = (member.has("firstname") ? (!member
						.isNull("firstname")) ? member.getString("firstname")
						: null : null);
				this.session.lastName = (member.has("lastname") ? (!member
						.isNull("lastname")) ? member.getString("lastname")
						: null : null);
				this.session.countryId = (member.has("country_id") ? member
						.getInt("country_id") : 0);
				this.session.countryStateId = (member.has("country_state_id") ? (!member
						.isNull("country_state_id")) ? member
						.getInt("country_state_id") : 0 : 0);
				this.session.displayName = (member.has("display_name") ? member
						.getString("display_name") : null);
				this.session.email = (member.has("email") ? member
						.getString("email") : null);
				this.session.city = (member.has("city") ? (!member
						.isNull("city")) ? member.getString("city") : null
						: null);
				this.session.address = (member.has("address") ? (!member
						.isNull("address")) ? member.getString("address")
						: null : null);
				this.session.zipcode = (member.has("zipcode") ? (!member
						.isNull("zipcode")) ? member.getString("zipcode")
						: null : null);
				this.session.nbCredits = (member.has("nb_credits") ? member
						.getDouble("nb_credits") : 0.0D);

				this.session.state = (member.has("state") ? member
						.getInt("state") : 0);

				// A language set locally is kept, and the server value fills it only when it is 0
				// or less.
				if (this.session.keywordLanguage <= 0) {
					this.session.keywordLanguage = (member
							.has("language_id") ? member.getInt("language_id")
							: 0);
				}

				Intent intent = new Intent("member-update");
				LocalBroadcastManager.getInstance(ElbevikApp.getInstance())
						.sendBroadcast(intent);

				// If a JSONException happens partway, fields parsed earlier stay updated in memory
				// but are not saved or broadcast.
				this.session.saveMember();
			} catch (JSONException e) {
				e.printStackTrace();
				onFailure(response);
				return;
			}

			if (this.callback != null)
				this.callback.onUploadSuccess();
		} catch (HttpStatusException e) {
			// Thrown by toJsonObject when the body cannot be read as JSON. It is treated like a
			// failed request.
			onFailure(response);
		}
	}

	@Override
	public final void onFailure(ApiResponse res) {
		this.session.memberLoading = false;
		if (this.callback != null)
			this.callback.onUploadFailure();
	}
}
