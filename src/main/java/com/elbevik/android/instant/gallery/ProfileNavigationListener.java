/*
 * Dialog button listener that opens the profile activity from the releases fragment.
 */
package com.elbevik.android.instant.gallery;

import android.content.DialogInterface;
import android.content.Intent;

import com.elbevik.android.instant.activity.ElbevikProfileActivity;

final class ProfileNavigationListener implements DialogInterface.OnClickListener {

    private ReleasesFragment fragment;

    ProfileNavigationListener(ReleasesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        // AlertDialogFragment gives every button the same listener, so this which check keeps
        // neutral and negative taps from navigating.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent i = new Intent(fragment.getActivity(), ElbevikProfileActivity.class);

            fragment.startActivity(i);
        }
    }
}
