/*
 * Dialog button handler for PhotoPreviewActivity's profile-completion prompt: only the positive
 * button opens ElbevikProfileActivity, and any other button just lets the dialog close.
 */
package com.elbevik.android.instant.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class ProfileDialogListener implements DialogInterface.OnClickListener
{
    private PhotoPreviewActivity activity;

    ProfileDialogListener(PhotoPreviewActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            Intent myProfileIntent = new Intent(activity, ElbevikProfileActivity.class);
            activity.startActivity(myProfileIntent);
        }
    }
}
