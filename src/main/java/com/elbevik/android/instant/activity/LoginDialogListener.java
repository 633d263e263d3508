package com.elbevik.android.instant.activity;

import android.content.DialogInterface;

final class LoginDialogListener implements DialogInterface.OnClickListener
{
    private ElbevikLoginActivity activity;

    LoginDialogListener(ElbevikLoginActivity activity)
    {
        this.activity = activity;
    }


    /**
     * Executes dialog actions
     *
     * @param dialog dialog which is displayed
     * @param id id of the clicked button
     */
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        switch (id)
        {
            case DialogInterface.BUTTON_POSITIVE:
                // The layout is reset before the welcome activity launches. Other buttons do
                // nothing.
                activity.switchLayout(null);
                activity.launchWelcomeActivity();
        }
    }
}
