/*
 * List callback for the gallery page that passes the items to displayItems and then calls load on
 * the page.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import java.util.ArrayList;

import com.elbevik.android.instant.upload.ContentItem;

final class ListLoadListener implements ContentItem.ListCallback<ContentItem> {

    private GalleryPageFragment owner;

    ListLoadListener(GalleryPageFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(ArrayList<ContentItem> items) {
        // The empty view is hidden only when items arrived and the view exists; an empty result
        // leaves it as it was.
        if ((items.size() != 0) && (owner.emptyView != null)) {
            owner.emptyView.setVisibility(View.GONE);
        }

        GalleryPageFragment.displayItems(owner, items);
        owner.load();
    }
}
