/*
 * Click listener for a photo item holder that opens the preview activity for the content item
 * stored in the clicked view's tag.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import com.elbevik.android.instant.activity.PhotoPreviewActivity;
import com.elbevik.android.instant.upload.ContentItem;

final class PhotoPreviewClickListener implements View.OnClickListener {

    private PhotoPageFragment.ItemHolder holder;

    PhotoPreviewClickListener(PhotoPageFragment.ItemHolder itemHolder) {
        holder = itemHolder;
    }

    @Override
    public final void onClick(View v) {
        // The view's tag must be a ContentItem; any other type makes the cast throw.
        ContentItem item = (ContentItem) v.getTag();

        PhotoPreviewActivity.launch(holder.fragment.getActivity(), item);
    }
}
