/*
 * Upload callback for one releases row: on success it hides the row's progress view, shows its
 * retry view again and reloads all releases through the fragment's load callback; failure changes
 * nothing.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

final class ShowContentCallback implements UploadCallback {

    private ReleasesFragment.ReleaseAdapter adapter;

    private ReleasesFragment.ReleaseAdapter.ViewHolder viewHolder;

    ShowContentCallback(ReleasesFragment.ReleaseAdapter adapter, ReleasesFragment.ReleaseAdapter.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void onUploadSuccess() {
        // Undoes the switch made by RetryClickListener.
        viewHolder.progressView.setVisibility(View.GONE);
        viewHolder.retryView.setVisibility(View.VISIBLE);

        Release.loadAll(adapter.fragment.loadCallback);
    }

    @Override
    public final void onUploadFailure() {

    }
}
