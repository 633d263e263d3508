/*
 * Holds the three fields of a collection search, set together by the constructor and read directly
 * as public fields. It also offers a static helper that deletes the file a content uri points to,
 * turning each failure into a StorageException with its own code.
 */
package com.astuetz.util;

import android.net.Uri;

import com.elbevik.android.instant.storage.StorageException;

import java.io.File;

/**
 * A search of the collection, as ContentItem.search sends it, and the removal of an item's file.
 */
public final class SearchQuery {
    // The words searched for
    public String words;
    // The order of the results, or null for the server's own
    public String order;
    // The number of results to skip
    public long offset;

    public SearchQuery(final String words, final String order, final long offset) {
        this.words = words;
        this.order = order;
        this.offset = offset;
    }

    /**
     * Deletes the file at the uri's path. A file that cannot be read, missing ones included,
     * throws 5001; one that is there but cannot be deleted throws 5002.
     */
    public static void deleteFile(final Uri uri) throws StorageException {
        // Only the uri's path is used, so the uri must name a file on the device; its scheme and
        // authority are not consulted.
        final File file = new File(uri.getPath());
        if (!file.canRead()) {
            throw new StorageException("Unable to read file", 5001);
        }
        if (!file.delete()) {
            throw new StorageException("Unable to delete file", 5002);
        }
    }
}
