/*
 * Broadcast receiver that refreshes MainActivity's drawer contents when a broadcast arrives; once
 * the activity is finishing it does nothing, so the views of a closing activity are not updated.
 */
package com.elbevik.android.instant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainRefreshReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    MainRefreshReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (!activity.isFinishing()) activity.updateDrawer();
    }
}
