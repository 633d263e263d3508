package com.elbevik.android.net;

/**
 * notifyHandler on ApiResponse picks the method: state 0 gets onSuccess.
 */
public interface ResponseListener {

	public abstract void onSuccess(ApiResponse response);

	public abstract void onFailure(ApiResponse response);
}
