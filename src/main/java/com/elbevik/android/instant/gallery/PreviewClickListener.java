/*
 * Row click listener that opens the preview activity for the ContentItem in the clicked view's
 * tag, using the activity of the row adapter's fragment.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

import com.elbevik.android.instant.activity.PhotoPreviewActivity;
import com.elbevik.android.instant.upload.ContentItem;

final class PreviewClickListener implements View.OnClickListener {

    private GalleryPageFragment.RowAdapter owner;

    PreviewClickListener(GalleryPageFragment.RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        ContentItem item = (ContentItem) v.getTag();

        PhotoPreviewActivity.launch(owner.fragment.getActivity(), item);
    }
}
