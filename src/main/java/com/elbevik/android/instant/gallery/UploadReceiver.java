package com.elbevik.android.instant.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clears the list before refreshing, so the page is rebuilt from scratch.
 */
final class UploadReceiver extends BroadcastReceiver {

    private GalleryPageFragment owner;

    UploadReceiver(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        GalleryPageFragment.clearList(null);

        owner.refresh();
    }
}
