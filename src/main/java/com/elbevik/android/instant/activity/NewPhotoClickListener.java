/*
 * Holds the activity it was built with and, on any tap, asks it to select drawer item 2; the
 * tapped view itself is not read.
 */
package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * Opens the new photo choice: drawer section 2.
 */
final class NewPhotoClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    NewPhotoClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(2);
    }
}
