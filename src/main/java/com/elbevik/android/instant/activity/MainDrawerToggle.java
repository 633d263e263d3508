/*
 * Keeps MainActivity's action bar in step with its navigation drawer. Closing restores the
 * activity title; opening shows the repository's display name and refreshes the drawer contents.
 * After either change the options menu is rebuilt, through the framework call on Honeycomb and
 * later and through the support library call before that.
 */
package com.elbevik.android.instant.activity;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.elbevik.android.instant.ElbevikApp;

final class MainDrawerToggle extends ActionBarDrawerToggle
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     * @param owner activity
     */
    MainDrawerToggle(MainActivity activity, Activity owner, DrawerLayout drawerLayout, int imageResId, int openResId, int closeResId)
    {
        super(owner, drawerLayout, imageResId, openResId, closeResId);
        this.activity = activity;
    }

    @Override
    public final void onDrawerClosed(View view)
    {
        activity.getSupportActionBar().setTitle(activity.title);
        // Invalidate the options menu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            activity.invalidateOptionsMenu();
        }
        else
        {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public final void onDrawerOpened(View drawerView)
    {
        CharSequence title = ElbevikApp.getInstance().getInstantRepository().getDisplayName();
        // A null display name falls back to the activity's drawer title.
        if (title == null) title = activity.drawerTitle;
        activity.getSupportActionBar().setTitle(title);
        // The drawer contents are refreshed on every opening.
        activity.updateDrawer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            activity.invalidateOptionsMenu();
        }
        else
        {
            activity.supportInvalidateOptionsMenu();
        }
    }
}
