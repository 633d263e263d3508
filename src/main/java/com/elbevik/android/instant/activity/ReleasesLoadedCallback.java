/*
 * Receives the loaded release list for ElbevikReleasesActivity and replaces the adapter's contents
 * with it. The adapter is emptied first so no stale or duplicate rows remain, each release is
 * appended in list order, and the view is notified once at the end.
 */
package com.elbevik.android.instant.activity;

import java.util.ArrayList;

import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;

final class ReleasesLoadedCallback implements ContentItem.ListCallback<Release>
{
    private ElbevikReleasesActivity activity;

    ReleasesLoadedCallback(ElbevikReleasesActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Refills the release adapter with the loaded releases
     *
     * @param releases list of all releases
     */
    @Override
    public final void onResult(ArrayList<Release> releases)
    {
        activity.releaseAdapter.clear();

        for (Release release : releases)
        {
            activity.releaseAdapter.add(release);
        }
        activity.releaseAdapter.notifyDataSetChanged();
    }
}
