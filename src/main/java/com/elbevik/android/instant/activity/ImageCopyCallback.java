/*
 * Handles the end of copying an image into the app for an ElbevikImageActivity. On success it
 * reloads the photo, marks it with internal status 2, refreshes the screen and broadcasts a
 * gallery refresh; on failure it shows a warning. In both cases the progress bar is hidden, and
 * the optional wrapped callback is told last.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.UploadCallback;

class ImageCopyCallback implements UploadCallback
{
    private ElbevikImageActivity activity;
    private ProgressBar progressBar;
    /**
     * Optional further callback; null means nobody else is notified.
     */
    private UploadCallback callback;

    ImageCopyCallback(ElbevikImageActivity activity, ProgressBar progressBar, UploadCallback callback)
    {
        this.activity = activity;
        this.progressBar = progressBar;
        this.callback = callback;
    }

    @Override
    public final void onUploadSuccess()
    {
        // setInternalStatus(2) runs after reload(), so the state is applied on top of the reloaded
        // data.
        activity.photo.reload();
        activity.photo.setInternalStatus(2);
        activity.refresh();
        progressBar.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(new Intent("refreshed-gallery"));

        if (callback != null) callback.onUploadSuccess();
    }

    @Override
    public final void onUploadFailure()
    {
        activity.showWarning(activity.getString(R.string.image_warning_problem_copying_to_app));
        progressBar.setVisibility(View.GONE);

        if (callback != null) callback.onUploadFailure();
    }
}
