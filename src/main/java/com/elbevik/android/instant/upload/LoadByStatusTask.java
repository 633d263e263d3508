/*
 * Looks up one content row by status through ContentItem.ContentCursor and uses the creation
 * column to pick the latest. The result goes to ContentItem.ItemCallback.
 */
package com.elbevik.android.instant.upload;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.elbevik.android.instant.ElbevikApp;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Finds the newest item with the given status off the main thread, and hands it, or null when
 * there is none, to the callback on the main thread.
 */
final class LoadByStatusTask extends AsyncTask<Void, Void, ContentItem> {
    private final int status;
    private final ContentItem.ItemCallback callback;

    LoadByStatusTask(final int status, final ContentItem.ItemCallback callback) {
        this.status = status;
        this.callback = callback;
    }

    @Override
    protected final ContentItem doInBackground(final Void... params) {
        final SQLiteDatabase db = ElbevikApp.getInstance().getDatabaseHelper().getReadableDatabase();
        // The status is bound as a string argument instead of being written into the SQL.
        final String[] args = new String[] { Integer.toString(status) };
        // ORDER BY creation DESC with LIMIT 1 keeps only the row with the largest creation value.
        // Ties are settled by the database.
        final Cursor cursor = SQLiteInstrumentation.rawQuery(db, "SELECT * FROM contents WHERE (status=?) ORDER BY creation DESC LIMIT 1", args);
        final ContentItem.ContentCursor contents = new ContentItem.ContentCursor(cursor);
        ContentItem item = null;
        // An empty result leaves item null, and the callback must accept that.
        if (contents.moveToFirst()) {
            item = contents.getContent();
        }
        // The cursor is closed whether or not a row was found.
        contents.close();
        return item;
    }

    @Override
    protected final void onPostExecute(final ContentItem item) {
        callback.onItem(item);
    }
}
