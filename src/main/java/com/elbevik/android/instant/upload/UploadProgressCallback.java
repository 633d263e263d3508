/*
 * Reports an image upload's progress and failure as local broadcasts keyed by the image's content
 * id. On success it stores the server's new id on the image, sets its status to 0 and uploads its
 * saved releases.
 */
package com.elbevik.android.instant.upload;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ProgressListener;

final class UploadProgressCallback implements ProgressListener {
    private ContentItem image;
    private float total;

    UploadProgressCallback(ContentItem image, float total, ContentItem contentImage) {
        this.total = total;
        this.image = contentImage;
    }

    @Override
    public final void onProgress(int progress) {
        Intent localIntent = new Intent("upload-progress");
        // Progress becomes per-mille of total: 512 of 2048 gives 250, with the int cast truncating
        // any fraction.
        localIntent.putExtra("progress", (int) (progress / this.total * 1000.0F));
        localIntent.putExtra("imageId", image.getContentId());
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(localIntent);
    }

    @Override
    public final void onSuccess(ApiResponse apiResponse) {
        String newElbevikId = apiResponse.getBody();
        // The body must be a plain integer, or parseInt throws NumberFormatException.
        image.setElbevikId(Integer.parseInt(newElbevikId));
        image.status = 0;
        image.uploadSavedReleases();
    }

    @Override
    public final void onFailure(ApiResponse apiResponse) {
        Intent localIntent = new Intent("upload-failure");
        localIntent.putExtra("imageId", image.getContentId());
        // Uses the same action as the failure path of UploadResultCallback, so one receiver covers
        // both.
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(localIntent);
    }
}
