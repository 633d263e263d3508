/*
 * Runs ContentItem.uploadFile on a background thread for the given path. The task returns nothing
 * itself.
 */
package com.elbevik.android.instant.upload;

import android.os.AsyncTask;

/**
 * Sends the item's file off the main thread. The outcome comes back through the upload's
 * broadcasts.
 */
final class UploadFileTask extends AsyncTask<Void, Void, Void> {
    private final ContentItem item;
    private final String path;

    UploadFileTask(final ContentItem item, final String path) {
        this.item = item;
        this.path = path;
    }

    @Override
    protected final Void doInBackground(final Void... params) {
        item.uploadFile(path);
        return null;
    }
}
