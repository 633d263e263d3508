package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * One listener per drawer section. This one always selects index 1.
 */
final class Section1ClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    Section1ClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(1);
    }
}
