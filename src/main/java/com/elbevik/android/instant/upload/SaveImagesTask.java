/*
 * Stores pages of ContentItem objects handed in by ImagesResponseCallback, then signals that
 * callback's UploadCallback when done.
 */
package com.elbevik.android.instant.upload;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Saves a page of the member's media into the contents table off the main thread, then tells the
 * response callback's UploadCallback on the main thread. Items already stored are updated through
 * their elbevik id.
 */
final class SaveImagesTask extends AsyncTask<ArrayList<ContentItem>, Integer, Integer> {
    private final ImagesResponseCallback owner;

    SaveImagesTask(final ImagesResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    protected final Integer doInBackground(final ArrayList<ContentItem>... pages) {
        int count = 0;
        for (final ArrayList<ContentItem> page : pages) {
            for (final ContentItem item : page) {
                // Items are saved one by one in page order. An empty page adds nothing.
                item.save();
                ++count;
            }
        }
        return count;
    }

    @Override
    protected final void onPostExecute(final Integer count) {
        // The callback may be null, as in ImagesResponseCallback.onFailure
        if (owner.callback != null) {
            // Success is reported even when no items were saved.
            owner.callback.onUploadSuccess();
        }
    }
}
