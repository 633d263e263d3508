/*
 * Row click listener that forwards the tapped view to the fragment's onDeleteTapped, reaching it
 * through the row adapter's fragment field.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

final class DeleteClickListener implements View.OnClickListener {

    private GalleryPageFragment.RowAdapter owner;

    DeleteClickListener(GalleryPageFragment.RowAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.fragment.onDeleteTapped(v);
    }
}
