/*
 * Broadcast receiver that fetches the connectivity service for each broadcast and, when the intent
 * carries extras, reads the active network information.
 */
package com.elbevik.android.instant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class ElbevikNetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        Bundle extras = intent.getExtras();

        // Intents without extras skip the network lookup.
        if (extras != null) {
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        }
    }
}
