/*
 * Builds ContentItem objects from a cursor supplied by the caller. This task takes the cursor over
 * and closes it when done.
 */
package com.elbevik.android.instant.upload;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Turns the rows of a contents cursor into items off the main thread, closes the cursor, and hands
 * the list to the callback on the main thread.
 */
final class LoadCursorTask extends AsyncTask<Void, Void, ArrayList<ContentItem>> {
    /**
     * Once passed in, the task owns this cursor. The caller must not close or reuse it.
     */
    private final Cursor cursor;
    private final ContentItem.ListCallback<ContentItem> callback;

    LoadCursorTask(final Cursor cursor, final ContentItem.ListCallback<ContentItem> callback) {
        this.cursor = cursor;
        this.callback = callback;
    }

    @Override
    protected final ArrayList<ContentItem> doInBackground(final Void... params) {
        final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        final ContentItem.ContentCursor contents = new ContentItem.ContentCursor(cursor);
        // An empty cursor gives an empty list.
        if (contents.moveToFirst()) {
            do {
                items.add(contents.getContent());
            } while (contents.moveToNext());
        }
        contents.close();
        return items;
    }

    @Override
    protected final void onPostExecute(final ArrayList<ContentItem> items) {
        // Runs on the main thread with a list that is never null.
        callback.onResult(items);
    }
}
