/*
 * Click handler for the drawer's home entry: it closes the owning MainActivity's drawer panel
 * first, then asks that activity to show its home content.
 */
package com.elbevik.android.instant.activity;

import android.view.View;

final class DrawerHomeClickListener implements View.OnClickListener
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    DrawerHomeClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.drawerLayout.closeDrawer(activity.drawerView);
        activity.showHome();
    }
}
