/*
 * Forwards each progress value to an ApiClient.RequestTask as a one-element array and does nothing
 * on success or failure.
 */
package com.elbevik.android.net;

final class ProgressReporter implements ProgressListener {
	private ApiClient.RequestTask task;

	ProgressReporter(ApiClient.RequestTask task) {
		this.task = task;
	}

	@Override
	public final void onProgress(int progress) {
		task.publishProgress(new Integer[] { progress });
	}

	@Override
	public void onSuccess(ApiResponse response) {
	}

	@Override
	public void onFailure(ApiResponse response) {
	}

}
