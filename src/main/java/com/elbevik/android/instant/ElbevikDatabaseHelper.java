/*
 * SQLite helper for the database named elbevik_instant at schema version 3. Each table is
 * described by a pair of parallel arrays, one of column names and one of column types. createTable
 * joins a pair into one CREATE TABLE statement, and onCreate builds the four tables with one call
 * each. onUpgrade adds keywording_language_id to contents for databases below version 3, matching
 * the last entry of contentColumns. Statements for a non-null database object go through
 * SQLiteInstrumentation.execSQL.
 */
package com.elbevik.android.instant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public final class ElbevikDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Table names in the order onCreate creates them; onCreate repeats the strings literally
     * rather than reading this array.
     */
    public static final String[] tableNames = new String[]{
            "contents",
            "releases",
            "content_releases",
            "elbevik_upload"
    };

    /**
     * contentColumnTypes holds the type for each index here, so the two arrays must change
     * together; both have 12 entries.
     */
    public static final String[] contentColumns = new String[]{
            "id",
            "member_id",
            "elbevik_id",
            "uri",
            "title",
            "keywords",
            "category_id",
            "creation",
            "status",
            "internal_status",
            "thumbnail",
            "keywording_language_id"
    };
    /**
     * INTEGER PRIMARY KEY makes id the rowid alias in SQLite.
     */
    private static final String[] contentColumnTypes = new String[]{
            "INTEGER PRIMARY KEY ASC",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    private static final String[] releaseColumns = new String[]{
            "id",
            "elbevik_id",
            "member_id",
            "title",
            "uri",
            "date",
            "status"
    };
    /**
     * One type per releaseColumns entry, 7 in each array.
     */
    private static final String[] releaseColumnTypes = new String[]{
            "INTEGER PRIMARY KEY ASC",
            "INTEGER",
            "INTEGER",
            "TEXT",
            "TEXT",
            "TEXT",
            "INTEGER"
    };

    private static final String[] uploadColumns = new String[]{
            "upload_id",
            "file_id",
            "upload_uri",
            "upload_type",
            "upload_status"
    };
    /**
     * Parallel to uploadColumns, 5 entries each.
     */
    private static final String[] uploadColumnTypes = new String[]{
            "INTEGER PRIMARY KEY ASC",
            "INTEGER",
            "TEXT",
            "INTEGER",
            "INTEGER"
    };

    private static final String[] contentReleaseColumns = new String[]{
            "content_release_id",
            "content_id",
            "release_id",
            "content_release_x",
            "content_release_y"
    };
    /**
     * Parallel to contentReleaseColumns, 5 entries each.
     */
    private static final String[] contentReleaseColumnTypes = new String[]{
            "INTEGER PRIMARY KEY ASC",
            "INTEGER",
            "INTEGER",
            "INTEGER",
            "INTEGER"
    };

    public ElbevikDatabaseHelper(Context context) {
        // A database stored at a lower version is passed to onUpgrade with that version as
        // oldVersion.
        super(context, "elbevik_instant", null, 3);
    }

    private static void createTable(SQLiteDatabase db,
                                    String table,
                                    String[] columns,
                                    String[] types) {
        // For elbevik_upload this gives "CREATE TABLE elbevik_upload (upload_id INTEGER PRIMARY
        // KEY ASC, file_id INTEGER, upload_uri TEXT, upload_type INTEGER, upload_status
        // INTEGER);".
        String sql = "CREATE TABLE " + table + " (";

        // Columns drive the loop, so a types array shorter than columns throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0, count = columns.length; i < count; i++) {
            sql += columns[i] + " " + types[i];

            // Puts a separator only between columns, never after the last one.
            if (i < count - 1) {
                sql += ", ";
            }
        }

        sql += ");";

        // Logs each generated statement at verbose level under this tag.
        Log.v("ElbevikSQLiteHelper", sql);

        if (! (db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Fresh installs get keywording_language_id directly from contentColumns, so onUpgrade
        // does not run for them.
        createTable(db, "contents", contentColumns, contentColumnTypes);
        createTable(db, "releases", releaseColumns, releaseColumnTypes);
        createTable(db, "content_releases", contentReleaseColumns, contentReleaseColumnTypes);
        createTable(db, "elbevik_upload", uploadColumns, uploadColumnTypes);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any database below version 3 gets the column added once; at version 3 nothing runs.
        if (oldVersion < 3) {
            // Yields ALTER TABLE contents ADD COLUMN keywording_language_id INTEGER with a
            // trailing space, which SQLite accepts.
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s ",
                    "contents", "keywording_language_id", "INTEGER");

            if (! (db instanceof SQLiteDatabase)) {
                db.execSQL(sql);
            } else {
                SQLiteInstrumentation.execSQL(db, sql);
            }
        }
    }
}
