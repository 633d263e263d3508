/*
 * Writes a content item and then its releases to the database in the background. No result is
 * reported.
 */
package com.elbevik.android.instant.upload;

import android.os.AsyncTask;

/**
 * Saves the item's row and then its release rows off the main thread.
 */
final class PersistTask extends AsyncTask<Void, Void, Void> {
    private final ContentItem item;

    PersistTask(final ContentItem item) {
        this.item = item;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        item.save();
        item.saveReleases();
        return null;
    }
}
