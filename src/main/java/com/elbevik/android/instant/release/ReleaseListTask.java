/*
 * Loads releases from the local database for a SQL query given by the caller. Each row is turned
 * into a Release through Release.ReleaseCursor on a background thread. The list is then handed
 * over through ContentItem.ListCallback.
 */
package com.elbevik.android.instant.release;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.upload.ContentItem;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;

/**
 * Runs a releases query off the main thread and hands the releases, in the query's order, to the
 * callback on the main thread.
 */
final class ReleaseListTask extends AsyncTask<Void, Void, ArrayList<Release>> {
    /**
     * Raw SQL run as given. Its placeholders are filled from args, which may be null when there
     * are none.
     */
    private final String sql;
    private final String[] args;
    private final ContentItem.ListCallback<Release> callback;

    ReleaseListTask(String sql, String[] args, ContentItem.ListCallback<Release> callback) {
        this.sql = sql;
        this.args = args;
        this.callback = callback;
    }

    @Override
    protected final ArrayList<Release> doInBackground(Void... params) {
        ArrayList<Release> releases = new ArrayList<Release>();
        // The readable database is opened on the background thread, since opening it may touch the
        // disk.
        SQLiteDatabase database = ElbevikApp.getInstance().getDatabaseHelper().getReadableDatabase();
        Cursor cursor = SQLiteInstrumentation.rawQuery(database, sql, args);
        Release.ReleaseCursor releaseCursor = new Release.ReleaseCursor(cursor);
        // moveToFirst is false for an empty result, so no rows give an empty list, never null.
        if (releaseCursor.moveToFirst()) {
            do {
                releases.add(releaseCursor.getCurrentRelease());
            } while (releaseCursor.moveToNext());
        }
        // The cursor is closed through its wrapper only after every row has been turned into a
        // Release.
        releaseCursor.close();
        return releases;
    }

    @Override
    protected final void onPostExecute(ArrayList<Release> releases) {
        // callback is called without a null check, so it must not be null.
        callback.onResult(releases);
    }
}
