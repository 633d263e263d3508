package com.elbevik.android.instant.gallery;

import android.view.View;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

/**
 * On success swaps the row's progress for the retry view and reloads every release into the
 * fragment's load callback.
 */
final class ShowContentCallback implements UploadCallback {

    private GalleryFragment.PhotoAdapter holder;

    private GalleryFragment.PhotoAdapter.ViewHolder viewHolder;

    ShowContentCallback(GalleryFragment.PhotoAdapter h, GalleryFragment.PhotoAdapter.ViewHolder v) {
        holder = h;
        viewHolder = v;
    }

    @Override
    public final void onUploadSuccess() {
        viewHolder.progressView.setVisibility(View.GONE);
        viewHolder.retryView.setVisibility(View.VISIBLE);

        Release.loadAll(holder.fragment.loadCallback);
    }

    @Override
    public final void onUploadFailure() {

    }
}
