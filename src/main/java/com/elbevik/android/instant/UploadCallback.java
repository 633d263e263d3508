/*
 * Two-method callback reporting whether an upload succeeded or failed; neither method carries
 * result data.
 */
package com.elbevik.android.instant;

public interface UploadCallback {
    void onUploadSuccess();
    void onUploadFailure();
}
