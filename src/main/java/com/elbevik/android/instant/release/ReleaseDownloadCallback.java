/*
 * Finishes a release image download. It stores the image for the release, saves the release row,
 * and tells the optional UploadCallback the outcome once.
 */
package com.elbevik.android.instant.release;

import android.graphics.Bitmap;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ResponseListener;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

/**
 * Handles the download response: the body is decoded as an image, written through saveBitmap, and
 * the release row is updated.
 */
class ReleaseDownloadCallback implements ResponseListener {
    private Release release;
    private UploadCallback callback;

    ReleaseDownloadCallback(Release release, UploadCallback callback) {
        this.release = release;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(ApiResponse response) {
        boolean success = false;
        try {
            // The raw body is used because the answer is binary image data.
            byte[] rawBody = response.getRawBody();
            Bitmap bm = BitmapFactoryInstrumentation.decodeByteArray(rawBody, 0, rawBody.length);

            // If saveBitmap or save throws, success stays false and the branch below reports a
            // failure. imageUri may already be set by then.
            release.imageUri = release.saveBitmap(bm);
            release.save();
            // Set before the callback, so a reported success is never followed by a failure
            // report.
            success = true;
            if (callback != null) {
                callback.onUploadSuccess();
            }
        } catch (ReleaseException e) {
            // do nothing
        }

        if(!success && callback != null) {
            callback.onUploadFailure();
        }
    }

    @Override
    public final void onFailure(ApiResponse response) {
        // A failed request is reported as a plain failure whatever its state; the state itself is
        // not passed on.
        if(callback != null) {
            callback.onUploadFailure();
        }
    }
}
