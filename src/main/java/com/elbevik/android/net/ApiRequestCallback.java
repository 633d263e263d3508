/*
 * Finishes a request made with a login and password. It clears the client's busy flag, has the
 * client check the response, stores the credentials on success, and then notifies the response's
 * own handler.
 */
package com.elbevik.android.net;

final class ApiRequestCallback implements ResponseListener {
	private ApiClient client;
	private String login;
	private String password;

	ApiRequestCallback(ApiClient client, String login, String password) {
		this.client = client;
		this.login = login;
		this.password = password;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		this.client.setBusy(false);

		try {
			this.client.processResponse(response);
			// login and password reach the client only after processResponse succeeds.
			this.client.login = this.login;
			this.client.password = this.password;
			response.notifyHandler();
		} catch (ApiException ae) {
			response.setState(ae.getCode());
			this.onFailure(response);
		}
	}

	@Override
	public final void onFailure(ApiResponse response) {
		this.client.setBusy(false);
		response.notifyHandler();
	}

}
