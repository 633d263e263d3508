/*
 * Chains member signup into an automatic login through MemberSession. Failures reach the session's
 * listener as login error states.
 */
package com.elbevik.android.instant.member;

import com.elbevik.android.net.ApiException;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ResponseListener;

/**
 * After signup succeeds, logs in with the same credentials. If that login cannot start, the signup
 * response is reported as a login error.
 */
final class SignupCallback implements ResponseListener {
	private MemberSession session;
	private String email;
	private String password;

	SignupCallback(MemberSession session, String email, String password) {
		this.session = session;
		this.email = email;
		this.password = password;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		try {
			// Only an ApiException thrown by login itself is caught here. The answer of a login
			// that did start never reaches this class.
			this.session.login(this.email, this.password);
		} catch (ApiException e) {
			// Passes on the signup's own response, not anything from login, so the reported state
			// is whatever that response carries.
			onFailure(response);
		}
	}

	@Override
	public final void onFailure(ApiResponse response) {
		// State 0 is never reported as an error.
		if ((this.session.listener != null) && (response.getState() != 0))
			this.session.listener.onLoginError(response.getState());
	}
}
