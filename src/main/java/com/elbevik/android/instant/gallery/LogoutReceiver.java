/*
 * Registered by GalleryPageFragment for member-logout. Setting the static items to null makes the
 * refresh that follows empty the rows and load every state from the start.
 */
package com.elbevik.android.instant.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clears the list before refreshing, so the page is rebuilt from scratch.
 */
final class LogoutReceiver extends BroadcastReceiver {

    private GalleryPageFragment owner;

    LogoutReceiver(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        GalleryPageFragment.clearList(null);

        owner.refresh();
    }
}
