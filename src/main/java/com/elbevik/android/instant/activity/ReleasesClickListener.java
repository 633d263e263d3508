/*
 * Holds the activity it was built with and, on any tap, asks it to select drawer item 3; the
 * tapped view itself is not read.
 */
package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * Opens the model releases: drawer section 3.
 */
final class ReleasesClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    ReleasesClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(3);
    }
}
