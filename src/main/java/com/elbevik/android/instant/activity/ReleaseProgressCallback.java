/*
 * Upload callback for a release image started from ElbevikReleasesActivity's list. On success it
 * hides the row's progress bar, shows the row's button again and has the owning activity reload
 * the releases.
 */
package com.elbevik.android.instant.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elbevik.android.instant.UploadCallback;

final class ReleaseProgressCallback implements UploadCallback
{
    private ElbevikReleasesActivity.ReleaseAdapter adapter;
    private ProgressBar progressBar;
    private Button button;

    /**
     * Constructor
     *
     * @param adapter owning release adapter
     * @param progressBar progress bar to make gone on success
     */
    ReleaseProgressCallback(ElbevikReleasesActivity.ReleaseAdapter adapter, ProgressBar progressBar, Button button)
    {
        this.adapter = adapter;
        this.progressBar = progressBar;
        this.button = button;
    }

    @Override
    public final void onUploadSuccess()
    {
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        // The adapter's owner reloads the releases so the list reflects the finished upload.
        adapter.owner.loadReleases();
    }

    @Override
    public final void onUploadFailure()
    {
    }
}
