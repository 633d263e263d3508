/*
 * Ends the release chain for one image. Success moves on to sending the content info; failure
 * sends an in-app broadcast.
 */
package com.elbevik.android.instant.upload;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.UploadCallback;

/**
 * Last step of release processing: success completes the upload, failure broadcasts
 * "upload-failure" with the image's content id.
 */
final class ReleasesUploadedCallback implements UploadCallback {
    private ContentItem image;

    ReleasesUploadedCallback(ContentItem image) {
        this.image = image;
    }

    @Override
    public final void onUploadSuccess() {
        this.image.sendContentInfo();
    }

    @Override
    public final void onUploadFailure() {
        Intent localIntent = new Intent("upload-failure");
        // Receivers of the broadcast identify the image by the imageId extra.
        localIntent.putExtra("imageId", this.image.getContentId());
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(localIntent);
    }
}
