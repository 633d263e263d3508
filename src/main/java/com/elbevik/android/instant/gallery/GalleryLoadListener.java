/*
 * List callback that replaces the page's photo adapter contents with the received items. It hides
 * the progress view, clears the adapter, adds the items in order and notifies once.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import java.util.ArrayList;

import com.elbevik.android.instant.upload.ContentItem;

final class GalleryLoadListener implements ContentItem.ListCallback<ContentItem> {

    private PhotoPageFragment owner;

    GalleryLoadListener(PhotoPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(ArrayList<ContentItem> photos) {
        owner.progressView.setVisibility(View.GONE);

        // Clearing first makes this a full replacement, unlike GalleryAppendListener, which keeps
        // existing items.
        owner.photoAdapter.clear();

        for (ContentItem photo : photos) {
            owner.photoAdapter.add(photo);
        }

        owner.photoAdapter.notifyDataSetChanged();
    }
}
