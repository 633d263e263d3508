package com.elbevik.android.instant.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenProfileDialogListener implements DialogInterface.OnClickListener
{
    private ElbevikImageActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    OpenProfileDialogListener(ElbevikImageActivity activity)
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
        // Only the positive button opens the profile screen. Negative and neutral just dismiss the
        // dialog and leave the activity where it was.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            Intent myProfileIntent = new Intent(activity, ElbevikProfileActivity.class);
            activity.startActivity(myProfileIntent);
        }
    }
}
