package com.elbevik.android.instant.activity;

import android.view.View;

/**
 * One listener per drawer section. This one always selects index 0.
 */
final class Section0ClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    Section0ClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.selectItem(0);
    }
}
