package com.elbevik.android.instant.gallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

/**
 * The progress bar is hidden on both outcomes; only success puts the photo into the thumbnail
 * view.
 */
final class ThumbnailUploadCallback implements UploadCallback {

    private Release photo;

    private GalleryFragment fragment;

    private ProgressBar progressBar;

    private ImageView thumbnail;

    ThumbnailUploadCallback(GalleryFragment f, ProgressBar progress, Release p, ImageView t) {
        fragment = f;
        progressBar = progress;
        photo = p;
        thumbnail = t;
    }

    @Override
    public final void onUploadSuccess() {
        progressBar.setVisibility(View.GONE);

        GalleryFragment.setThumbnail(fragment, photo, thumbnail);
    }

    /**
     * The thumbnail is left untouched, so whatever it showed before stays.
     */
    @Override
    public final void onUploadFailure() {
        progressBar.setVisibility(View.GONE);
    }
}
