/*
 * Upload callback that drives paged reloading of the gallery page. On success it clears the
 * refreshing state. While the page reports more data and its page number is below the page count
 * derived from the uploaded-item count, it loads the next page; otherwise it broadcasts
 * refreshed-gallery. On failure it clears the refreshing state and the list, then loads again.
 */
package com.elbevik.android.instant.gallery;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.upload.ContentItem;

final class PhotoRefreshCallback implements UploadCallback {

    private GalleryPageFragment owner;

    PhotoRefreshCallback(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onUploadSuccess() {
        GalleryPageFragment.setRefreshing(false);

        int uploadedItems = ContentItem.countUploaded(false);
        // maxPages is uploadedItems / 100, plus 1 when that quotient is nonzero: 250 gives 3,
        // 100 gives 2, 99 gives 0.
        int maxPages = (uploadedItems / 100 > 0) ? 1 : 0;
        maxPages += (uploadedItems / 100);

        // With 250 uploaded items maxPages is 3, so a page at 2 moves to 3 and loads, while a page
        // at 3 broadcasts instead. With 99 items maxPages is 0 and the broadcast is always sent.
        if (owner.hasMore && (owner.page < maxPages)) {
            owner.page++;
            owner.loadPage(owner.page);
        } else {
            Intent intent = new Intent("refreshed-gallery");
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).sendBroadcast(intent);
        }
    }

    @Override
    public final void onUploadFailure() {
        GalleryPageFragment.setRefreshing(false);

        GalleryPageFragment.clearList(null);

        owner.load();
    }
}
