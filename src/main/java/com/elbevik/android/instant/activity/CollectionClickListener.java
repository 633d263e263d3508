/*
 * A drawer click handler that holds its MainActivity and asks it to open section 1, whatever view
 * was clicked.
 */
package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * Opens the collection: drawer section 1.
 */
final class CollectionClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    CollectionClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(1);
    }
}
