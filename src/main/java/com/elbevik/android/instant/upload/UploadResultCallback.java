/*
 * Finishes an image upload. On success it sets the image's status to 2, saves it and broadcasts
 * "upload_success". On failure it broadcasts "upload-failure". Both broadcasts carry the content
 * id.
 */
package com.elbevik.android.instant.upload;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ResponseListener;

final class UploadResultCallback implements ResponseListener {
    private ContentItem image;

    UploadResultCallback(ContentItem image) {
        this.image = image;
    }

    @Override
    public final void onSuccess(ApiResponse response) {
        this.image.status = 2;
        // The image is saved before the broadcast, so receivers are notified only after save()
        // returns.
        this.image.save();
        Intent localIntent = new Intent("upload_success");
        localIntent.putExtra("imageId", this.image.getContentId());
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(localIntent);
    }

    @Override
    public final void onFailure(ApiResponse response) {
        // Receivers must match each action string exactly: success uses an underscore, failure a
        // hyphen.
        Intent localIntent = new Intent("upload-failure");
        localIntent.putExtra("imageId", this.image.getContentId());
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(localIntent);
    }
}
