package com.elbevik.android.instant.activity;

import android.content.DialogInterface;

import com.elbevik.android.instant.ElbevikApp;

final class ReleaseInfoDialogListener implements DialogInterface.OnClickListener
{
    /**
     * Constructor
     *
     * @param activity the calling activity
     */
    ReleaseInfoDialogListener(ElbevikImageActivity activity)
    {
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
        // Only the negative button stores the "don't show again" flag. Other buttons close the
        // dialog without saving it.
        if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            ElbevikApp.getInstance().putPreference("DontShowReleaseInfoPopup", true);
        }
    }
}
