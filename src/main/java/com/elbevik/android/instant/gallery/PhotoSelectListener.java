/*
 * Item callback for a selected gallery entry that picks the next screen from the item's internal
 * status, launching it from the owning fragment's activity.
 */
package com.elbevik.android.instant.gallery;

import android.content.Intent;

import com.elbevik.android.instant.activity.ElbevikImageActivity;
import com.elbevik.android.instant.activity.PhotoPreviewActivity;
import com.elbevik.android.instant.upload.ContentItem;

final class PhotoSelectListener implements ContentItem.ItemCallback {

    private GalleryPageFragment owner;

    private int contentId;

    PhotoSelectListener(GalleryPageFragment owner, int contentId) {
        this.owner = owner;
        this.contentId = contentId;
    }

    @Override
    public final void onItem(ContentItem item) {
        // Internal status 6 opens the preview; any other status opens the image screen with the
        // item's content id.
        if (item.getInternalStatus() == 6) {
            PhotoPreviewActivity.launch(owner.getActivity(), item, true);
        } else {
            Intent intent = new Intent(owner.getActivity(), ElbevikImageActivity.class);

            // Sends the id given to the constructor, not one read from the item, so both must
            // refer to the same content.
            intent.putExtra("photo_id", contentId);

            owner.startActivity(intent);
        }
    }
}
