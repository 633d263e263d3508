package com.elbevik.android.instant.upload;

import java.util.ArrayList;

import com.elbevik.android.instant.UploadCallback;

final class NextPageCallback implements UploadCallback {
    private ContentItem image;
    private ArrayList images;
    private int index;
    private UploadCallback callback;

    NextPageCallback(ContentItem image, ArrayList images, int index, UploadCallback callback) {
        this.image = image;
        this.images = images;
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final void onUploadSuccess() {
        // Each success moves on to the next index, so releases are handled one at a time in list
        // order; any failure ends the chain.
        this.image.processReleases(this.images, this.index + 1, this.callback);
    }

    @Override
    public final void onUploadFailure() {
        this.callback.onUploadFailure();
    }
}
