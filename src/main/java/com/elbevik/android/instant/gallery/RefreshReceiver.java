/*
 * Broadcast receiver that calls refresh on its gallery page for every broadcast it gets, without
 * reading the intent's action or extras.
 */
package com.elbevik.android.instant.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RefreshReceiver extends BroadcastReceiver {

    private GalleryPageFragment owner;

    RefreshReceiver(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        owner.refresh();
    }
}
