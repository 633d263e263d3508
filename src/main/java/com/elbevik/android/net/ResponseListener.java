/*
 * Callback pair that ApiResponse.notifyHandler invokes, choosing one by the response's state.
 */
package com.elbevik.android.net;

public interface ResponseListener {

	void onSuccess(ApiResponse response);

	void onFailure(ApiResponse response);
}
