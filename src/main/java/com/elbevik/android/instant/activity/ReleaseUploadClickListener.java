package com.elbevik.android.instant.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

/**
 * Starts a release image upload. It swaps the button for a progress bar, and
 * ReleaseProgressCallback swaps them back on success.
 */
final class ReleaseUploadClickListener implements View.OnClickListener
{
    private ProgressBar progressBar;
    private Button button;
    private Release release;
    private UploadCallback callback;

    /**
     * Constructor
     *
     * @param adapter the owning release adapter
     * @param progressBar a progress bar
     * @param button button to make gone
     * @param release release whose image is uploaded
     * @param callback callback on update
     */
    ReleaseUploadClickListener(ElbevikReleasesActivity.ReleaseAdapter adapter, ProgressBar progressBar, Button button, Release release, UploadCallback callback)
    {
        this.progressBar = progressBar;
        this.button = button;
        this.release = release;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v)
    {
        // The button is hidden before the upload starts, so a second tap cannot start another
        // upload while this one runs.
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        release.uploadImage(callback);
    }
}
