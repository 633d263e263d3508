/*
 * Response listener that also takes integer progress updates, such as the byte counts from
 * ProgressFileBody.
 */
package com.elbevik.android.net;

public interface ProgressListener extends ResponseListener {
	void onProgress(int progress);
}
