package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * One listener per drawer section. This one always selects index 3.
 */
final class Section3ClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    Section3ClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(3);
    }
}
