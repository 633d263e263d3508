/*
 * Release list callback that replaces the releases adapter contents with the received releases,
 * notifies once, then turns off the refresh layout's refreshing state.
 */
package com.elbevik.android.instant.gallery;

import java.util.ArrayList;

import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;

final class RefreshListener implements ContentItem.ListCallback<Release> {

    private ReleasesFragment owner;

    RefreshListener(ReleasesFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(ArrayList<Release> releases) {
        owner.releaseAdapter.clear();

        for (Release release : releases) {
            owner.releaseAdapter.add(release);
        }

        owner.releaseAdapter.notifyDataSetChanged();

        // Cleared only after the list is updated, so the indicator stays visible until the new
        // rows are in.
        owner.refreshLayout.setRefreshing(false);
    }
}
