package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * One listener per drawer section. This one always selects index 2.
 */
final class Section2ClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    Section2ClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(2);
    }
}
