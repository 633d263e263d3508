/*
 * Click listener that clears the gallery list through the static clearList and then asks the page
 * to reload.
 */
package com.elbevik.android.instant.gallery;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener {

    private GalleryPageFragment owner;

    ReloadClickListener(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onClick(View v) {
        GalleryPageFragment.clearList(null);

        owner.reload();
    }
}
