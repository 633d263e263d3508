package com.elbevik.android.instant.activity;

import android.content.DialogInterface;

final class FocusRequestListener implements DialogInterface.OnClickListener
{
    private ElbevikImageActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    FocusRequestListener(ElbevikImageActivity activity)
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
        // Any button returns focus to the pending box if one is set. With none, the click does
        // nothing.
        if (activity.pendingBox != null) activity.pendingBox.requestFocus();
    }
}
