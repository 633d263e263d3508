/*
 * Upload callback that reloads all releases into the releases fragment's load callback after a
 * successful upload; a failure does nothing.
 */
package com.elbevik.android.instant.gallery;

import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;

final class GalleryRefreshCallback implements UploadCallback {

    private ReleasesFragment owner;

    GalleryRefreshCallback(ReleasesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onUploadSuccess() {
        Release.loadAll(owner.loadCallback);
    }

    @Override
    public final void onUploadFailure() {

    }
}
