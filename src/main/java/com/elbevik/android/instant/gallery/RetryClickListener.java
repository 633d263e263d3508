/*
 * Row click listener for the releases list that restarts a release's image upload, passing on the
 * callback given at construction.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

/**
 * Starts the release upload again from a row, showing progress instead of retry until the callback
 * restores the views.
 */
final class RetryClickListener implements View.OnClickListener {

    /**
     * Holder of the clicked row; its progress and retry views are toggled before the upload
     * starts.
     */
    private ReleasesFragment.ReleaseAdapter.ViewHolder viewHolder;

    private Release release;

    private UploadCallback callback;

    RetryClickListener(ReleasesFragment.ReleaseAdapter adapter,
                       ReleasesFragment.ReleaseAdapter.ViewHolder viewHolder,
                       Release release,
                       UploadCallback callback) {
        this.viewHolder = viewHolder;
        this.release = release;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        // Switching the views first means a callback that restores them, such as
        // ShowContentCallback, finds them in the progress state.
        viewHolder.progressView.setVisibility(View.VISIBLE);
        viewHolder.retryView.setVisibility(View.GONE);

        release.uploadImage(callback);
    }
}
