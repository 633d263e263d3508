/*
 * Handles the server's answer to a login request. On success it stores the email and password as a
 * device account of type "com.elbevik.android" when none exists yet. It then marks the session
 * logged in and passes the response to MemberSession.handleLoginResponse. On failure it only
 * forwards the response there, and that method reports the state to the MemberListener.
 */
package com.elbevik.android.instant.member;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ResponseListener;

final class LoginCallback implements ResponseListener {
	private MemberSession session;
	private String email;
	private String password;

	LoginCallback(MemberSession session, String email, String password) {
		this.session = session;
		this.email = email;
		this.password = password;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		ElbevikApp app = ElbevikApp.getInstance();

		AccountManager accountManager = AccountManager.get(app.getApplicationContext());
		Account[] accounts = null;
		if (accountManager != null) {
			accounts = accountManager.getAccountsByType("com.elbevik.android");
		}
		// The account is added only when none of this type exists, so an existing one is left
		// unchanged. If AccountManager.get returned null, nothing is stored.
		if ((accounts != null) && (accounts.length <= 0)) {
			accountManager.addAccountExplicitly(new Account(this.email, "com.elbevik.android"),
					this.password, null);
		}
		// This runs before handleLoginResponse, so a 4001 or 4002 state, whose logout clears
		// loggedIn, still ends with the session logged out.
		this.session.setLoggedIn();
		this.session.handleLoginResponse(response);
	}

	@Override
	public final void onFailure(ApiResponse response) {
		this.session.handleLoginResponse(response);
	}
}
