/*
 * List callback that appends each received content item to the page's photo adapter, keeping the
 * existing entries.
 */
package com.elbevik.android.instant.gallery;

import java.util.ArrayList;

import com.elbevik.android.instant.upload.ContentItem;

final class GalleryAppendListener implements ContentItem.ListCallback<ContentItem> {

    private PhotoPageFragment owner;

    GalleryAppendListener(PhotoPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(ArrayList<ContentItem> photos) {
        for (ContentItem photo : photos) {
            owner.photoAdapter.add(photo);
        }

        // A single notify after the loop redraws once for the whole batch.
        owner.photoAdapter.notifyDataSetChanged();
    }
}
