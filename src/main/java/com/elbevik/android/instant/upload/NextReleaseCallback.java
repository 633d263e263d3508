/*
 * One link in a chain that handles an image's releases one at a time. Each instance remembers the
 * list and the index just handled. On success it resumes processReleases at the following index,
 * handing over the same final callback.
 */
package com.elbevik.android.instant.upload;

import java.util.ArrayList;

import com.elbevik.android.instant.UploadCallback;

final class NextReleaseCallback implements UploadCallback {
    private ContentItem image;
    /**
     * A raw list, passed back unchanged to processReleases.
     */
    private ArrayList releases;
    private int index;
    private UploadCallback callback;

    NextReleaseCallback(ContentItem image, ArrayList releases, int index, UploadCallback callback) {
        this.image = image;
        this.releases = releases;
        this.index = index;
        this.callback = callback;
    }

    @Override
    public final void onUploadSuccess() {
        // Each success moves on to the next index, so releases are handled one at a time in list
        // order; any failure ends the chain.
        this.image.processReleases(this.releases, this.index + 1, this.callback);
    }

    @Override
    public final void onUploadFailure() {
        // The final callback hears the failure directly, and no later index is tried.
        this.callback.onUploadFailure();
    }
}
