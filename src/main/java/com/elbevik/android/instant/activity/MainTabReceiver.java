/*
 * Broadcast receiver that switches MainActivity to the item at position 0 on each broadcast it
 * receives; if the activity is already finishing, the broadcast is ignored.
 */
package com.elbevik.android.instant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainTabReceiver extends BroadcastReceiver
{
    private MainActivity activity;

    /**
     * Constructor
     *
     * @param activity calling activity
     */
    MainTabReceiver(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (!activity.isFinishing()) activity.selectItem(0);
    }
}
