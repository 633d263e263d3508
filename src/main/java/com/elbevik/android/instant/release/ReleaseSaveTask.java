/*
 * Persists a release in the background, writing the document before the row.
 */
package com.elbevik.android.instant.release;

import android.os.AsyncTask;

/**
 * Stores the release off the main thread: saveDocument draws and writes its document, then save keeps
 * the row even when the document could not be written.
 */
final class ReleaseSaveTask extends AsyncTask<Void, Void, Void> {
    private final Release release;

    ReleaseSaveTask(Release release) {
        this.release = release;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        // No result and no callback, so the caller is not told when this finishes.
        release.saveDocument();
        release.save();
        return null;
    }
}
