package com.elbevik.android.instant.activity;

import android.view.View;

import com.elbevik.android.instant.UploadCallback;

/**
 * Re-enables the view on success and on failure alike, so the control never stays disabled after
 * the copy.
 */
final class EnableViewCallback implements UploadCallback
{
    private View view;

    /**
     * Constructor
     *
     * @param activity calling activity
     * @param view view to enable
     */
    EnableViewCallback(ElbevikImageActivity activity, View view)
    {
        this.view = view;
    }

    @Override
    public final void onUploadSuccess()
    {
        view.setEnabled(true);
    }

    @Override
    public final void onUploadFailure()
    {
        view.setEnabled(true);
    }
}
