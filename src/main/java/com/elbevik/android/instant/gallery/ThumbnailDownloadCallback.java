/*
 * Ends a thumbnail download for one release row in ReleasesFragment. It holds that row's progress
 * bar and image view until the answer arrives.
 */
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
final class ThumbnailDownloadCallback implements UploadCallback {

    private Release release;

    private ReleasesFragment fragment;

    private ProgressBar progressBar;

    private ImageView thumbnail;

    /**
     * The four references are kept exactly as given. On success, setThumbnail gets the fragment,
     * release and view as one set.
     */
    ThumbnailDownloadCallback(ReleasesFragment fragment, ProgressBar progress, Release release, ImageView thumbnail) {
        this.fragment = fragment;
        progressBar = progress;
        this.release = release;
        this.thumbnail = thumbnail;
    }

    @Override
    public final void onUploadSuccess() {
        progressBar.setVisibility(View.GONE);

        // Runs after the bar is hidden, with the same release and view that were captured when the
        // download started.
        ReleasesFragment.setThumbnail(fragment, release, thumbnail);
    }

    /**
     * The thumbnail is left untouched, so whatever it showed before stays.
     */
    @Override
    public final void onUploadFailure() {
        progressBar.setVisibility(View.GONE);
    }
}
