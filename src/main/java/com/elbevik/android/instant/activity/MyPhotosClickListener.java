/*
 * Holds the activity it was built with and, on any tap, asks it to select drawer item 0; the
 * tapped view itself is not read.
 */
package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * Opens My photos: drawer section 0.
 */
final class MyPhotosClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    MyPhotosClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(0);
    }
}
