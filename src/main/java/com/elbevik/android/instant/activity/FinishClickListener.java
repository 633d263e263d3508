package com.elbevik.android.instant.activity;

import android.content.DialogInterface;

/**
 * Do nothing except finish the activity
 */
final class FinishClickListener implements DialogInterface.OnClickListener
{
    private ElbevikBaseActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    FinishClickListener(ElbevikBaseActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Handles the click on a dialog button
     *
     * @param dialog dialog
     * @param which selected button
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Any button finishes the activity. The value of which is ignored.
        activity.finish();
    }
}
