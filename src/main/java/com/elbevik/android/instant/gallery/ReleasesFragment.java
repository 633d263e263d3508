/*
 * Lists the member's releases from Release.loadAll in a ListView, with a fixed footer row that
 * creates a new release. Each resume reloads the list through loadCallback, and a pull on the
 * surrounding SwipeRefreshLayout is handled by SwipeRefreshListener. A tap on a release goes to
 * the ReleasesFragmentListener given to newInstance, while the footer branches on the repository's
 * profile state to a release-type dialog or a profile dialog. Rows fetch missing thumbnails and
 * offer an upload button for releases saved only on the device.
 */
package com.elbevik.android.instant.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * The member's releases, to pick the one a person in the photo signed. It lives in the
 * SwipeRefreshLayout that the activity gives it as container; a pull syncs the releases with the
 * server. Its last row starts a new release.
 */
public class ReleasesFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Told which release was picked.
     */
    public interface ReleasesFragmentListener {
        void onReleaseSelected(Release release);
    }

    /**
     * Set only by newInstance; onItemClick calls it for every release row.
     */
    private ReleasesFragmentListener listener;

    ReleaseAdapter releaseAdapter;

    SwipeRefreshLayout refreshLayout;

    /**
     * Built once per fragment and reused by every load in onResume.
     */
    final ContentItem.ListCallback<Release> loadCallback = new RefreshListener(this);

    final UploadCallback syncCallback = new GalleryRefreshCallback(this);

    public static ReleasesFragment newInstance(ReleasesFragmentListener listener) {
        ReleasesFragment fragment = new ReleasesFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Shows the release's own image, cut square.
     */
    static void setThumbnail(ReleasesFragment fragment, Release release, ImageView thumbnail) {
        // Loads the file at the image URI's path, so callers check first that the file exists, as
        // getView does.
        Picasso.with(thumbnail.getContext()).load(new File(release.getImageUri().getPath()))
                .transform(new Release.SquareCrop()).into(thumbnail);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be a SwipeRefreshLayout; any other parent makes this cast fail.
        refreshLayout = (SwipeRefreshLayout) container;
        refreshLayout.setOnRefreshListener(new SwipeRefreshListener(this));

        ListView list = new ListView(getActivity());
        TextView newRelease = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, list, false);
        newRelease.setText(R.string.release_new);
        // Added before setAdapter; the footer follows the adapter's rows, so its position equals
        // getCount.
        list.addFooterView(newRelease);
        releaseAdapter = new ReleaseAdapter(this);
        list.setAdapter(releaseAdapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen reloads the list.
        Release.loadAll(loadCallback);
    }

    /**
     * A release row picks that release. The last row asks for the type of a new release, or,
     * unless the profile state is 1 to 3, offers to complete the profile.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 3 releases, positions 0 to 2 pick a release and position 3 is the footer.
        if (position < releaseAdapter.getCount()) {
            listener.onReleaseSelected(releaseAdapter.getItem(position));
        } else {
            int state = ElbevikApp.getInstance().getInstantRepository().getState();
            // Only states 1, 2 and 3 allow a new release; 0, negative values and anything above 3
            // lead to the profile dialog.
            if (state > 0 && state <= 3) {
                AlertDialogFragment.showWithNeutralAndNegative(getFragmentManager(), null,
                        getString(R.string.release_type_question), new ReleaseDialogListener(this),
                        getString(R.string.release_type_adult), getString(R.string.release_type_minor),
                        getString(R.string.cancel));
            } else {
                AlertDialogFragment.showWithNegative(getFragmentManager(), null,
                        getString(R.string.release_error_profile_completion), new ProfileNavigationListener(this),
                        getString(R.string.generic_profile_completion_link), getString(R.string.cancel));
            }
        }
    }

    /**
     * A row per release: its thumbnail, fetched from the server when the file is missing, its title,
     * and while it is only on the device (status 8) a button that uploads it.
     */
    static final class ReleaseAdapter extends ArrayAdapter<Release> {

        final ReleasesFragment fragment;

        static final class ViewHolder {
            ImageView thumbnail;
            TextView title;
            ProgressBar progressView;
            View retryView;
        }

        ReleaseAdapter(ReleasesFragment fragment) {
            super(fragment.getActivity(), 0);
            this.fragment = fragment;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Holder pattern: the views are looked up once per inflated row, and later binds read
            // them from the tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.gallery_release_row, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.release_thumbnail);
                holder.title = (TextView) view.findViewById(R.id.release_title);
                holder.progressView = (ProgressBar) view.findViewById(R.id.release_progress);
                holder.retryView = view.findViewById(R.id.release_upload);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Release release = getItem(position);
            holder.title.setText(release.getTitle());

            Uri image = release.getImageUri();
            // Each check guards the next: a null URI, a URI without a path or a missing file all
            // lead to a download instead.
            if (image != null && image.getPath() != null && new File(image.getPath()).exists()) {
                holder.progressView.setVisibility(View.GONE);
                setThumbnail(fragment, release, holder.thumbnail);
            } else {
                holder.progressView.setVisibility(View.VISIBLE);
                // ThumbnailDownloadCallback gets the spinner and the thumbnail, so it can finish
                // the row once the image arrives.
                release.downloadImage(new ThumbnailDownloadCallback(fragment, holder.progressView, release, holder.thumbnail));
            }

            if (release.getStatus() == Release.STATUS_SAVED) {
                holder.retryView.setVisibility(View.VISIBLE);
                // A new listener on each bind ties the button to this position's release, not the
                // one the recycled row showed before.
                holder.retryView.setOnClickListener(new RetryClickListener(this, holder, release, new ShowContentCallback(this, holder)));
            } else {
                // Hidden here, because a recycled row may have shown the button for a saved
                // release.
                holder.retryView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
