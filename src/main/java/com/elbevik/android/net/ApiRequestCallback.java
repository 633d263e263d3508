package com.elbevik.android.net;

final class ApiRequestCallback implements ResponseListener {
	private ApiClient client;
	private String key;
	private String value;

	ApiRequestCallback(ApiClient client, String key, String value) {
		this.client = client;
		this.key = key;
		this.value = value;
	}

	@Override
	public final void onSuccess(ApiResponse response) {
		// Cleared first, so the client is no longer busy even when processResponse throws.
		this.client.setBusy(false);

		try {
			this.client.processResponse(response);
			// key and value reach the client only after processResponse succeeds.
			this.client.key = this.key;
			this.client.value = this.value;
			response.notifyHandler();
		} catch (ApiException ae) {
			// A non-zero code makes notifyHandler call onFailure.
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
