/*
 * Turns a ContentItem that points at an outside image into a copy the app owns, kept in a temp
 * file. The item's uri is updated step by step, so each copyImageTo reads from the right source.
 * The copy and straighten steps must run in this order, because straightening works on the first
 * copy's path.
 */
package com.elbevik.android.instant.upload;

import android.net.Uri;
import android.os.AsyncTask;

import com.elbevik.android.instant.UploadCallback;

import java.io.File;

/**
 * Copies the picked or taken image into the app off the main thread: straightened, with the app's
 * EXIF tag, and saved with its uri on the copy. The callback hears on the main thread whether the
 * copy succeeded.
 */
final class CopyImageTask extends AsyncTask<Void, Void, Boolean> {
    private final ContentItem item;
    private final UploadCallback callback;

    CopyImageTask(final ContentItem item, final UploadCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        try {
            // A uri read back from the database is a bare path
            if (item.uri.getScheme() == null) {
                item.uri = Uri.fromFile(new File(item.uri.getPath()));
            }
            // createTempFile is used only for a unique path; the file it makes is deleted at once.
            final File copy = ContentItem.createTempFile();
            // copyImageTo creates the file itself and refuses one that exists
            copy.delete();
            item.copyImageTo(copy);

            // straightenImage returns the given path when nothing needed changing, and otherwise
            // the path of a new file.
            final String straight = ContentItem.straightenImage(copy.getPath());
            if (!straight.equals(copy.getPath())) {
                // The straightened image replaces the copy
                item.uri = Uri.fromFile(new File(straight));
                copy.delete();
                // copyImageTo now reads the straightened file through item.uri, so the temp path
                // ends up holding the straightened image.
                item.copyImageTo(copy);
            }

            // From here on the item refers to the copy, which both addAppInfoToImage and save use.
            item.uri = Uri.fromFile(copy);
            item.addAppInfoToImage();
            item.save();
            return true;
        } catch (final UploadJobException e) {
            // Any UploadJobException along the way gives false. By then item.uri may already point
            // at an intermediate file.
            return false;
        }
    }

    @Override
    protected final void onPostExecute(final Boolean copied) {
        if (copied) {
            callback.onUploadSuccess();
        } else {
            callback.onUploadFailure();
        }
    }
}
