/*
 * Click handler for the drawer's profile entry: it closes the owning MainActivity's drawer panel,
 * then starts ElbevikProfileActivity from that activity, so the drawer is already shut when the
 * user comes back.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.view.View;

final class DrawerProfileClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    DrawerProfileClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.drawerLayout.closeDrawer(activity.drawerView);
        Intent intent = new Intent(activity, ElbevikProfileActivity.class);
        activity.startActivity(intent);
    }
}
