/*
 * Builds the member's list in passes. load fetches one status from STATES at a time through
 * ContentItem.loadByStatus, and displayItems adds each result, until all four statuses are shown.
 * The items sit in a static list shared by every instance and kept across views, so a reopened
 * page shows them at once; setting that list to null forces a fresh pass. reload separately
 * downloads server media page by page, guarded by the static refreshing flag. Three local
 * broadcast receivers, registered in onCreateView and removed in onDestroyView, drive refreshes,
 * logout clearing and upload progress.
 */
package com.elbevik.android.instant.gallery;

import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.upload.ContentItem;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * My photos: the member's items, one state after the other. A row that is not uploaded yet can be
 * deleted, or finished and uploaded, and shows the progress of its upload. Reload fetches the
 * member's media from the server in pages.
 */
public class GalleryPageFragment extends Fragment {

    // The states in the order of the list: not uploaded yet, in moderation, accepted, refused
    private static final int[] STATES = {-1, 2, 4, 5};

    // The items shown, kept so that the page shows them at once when it opens again; null once
    // cleared
    private static ArrayList<ContentItem> items;

    // Set while pages of the member's media come from the server
    private static boolean refreshing;

    View emptyView;

    // Whether older media may remain on the server, and the page of them fetched last
    boolean hasMore;

    int page;

    // Index in STATES of the next state to load, and whether a state is being loaded
    private int state;

    private boolean loading;

    private RowAdapter rows;

    private RefreshReceiver refreshReceiver;

    private LogoutReceiver logoutReceiver;

    private UploadProgressReceiver progressReceiver;

    /**
     * The rows of the list; their buttons hand the tapped view, which holds the row's item as
     * tag, to the fragment.
     */
    static final class RowAdapter extends ArrayAdapter<ContentItem> {

        final GalleryPageFragment fragment;

        RowAdapter(GalleryPageFragment fragment) {
            super(fragment.getActivity(), 0);
            this.fragment = fragment;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // Listeners are attached only when a row is inflated; a recycled row keeps them, and
            // each tap reads the current item from the tapped view's tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.gallery_row, parent, false);
                view.findViewById(R.id.gallery_row_thumbnail).setOnClickListener(new PreviewClickListener(this));
                view.findViewById(R.id.gallery_row_delete_button).setOnClickListener(new DeleteClickListener(this));
                view.findViewById(R.id.gallery_row_finish_button).setOnClickListener(new UploadClickListener(this));
            }

            ContentItem item = getItem(position);
            // Only items whose elbevik id is 0 show the delete and finish buttons.
            int buttons = (item.getElbevikId() == 0) ? View.VISIBLE : View.GONE;
            // UploadProgressReceiver finds the row of an upload by its item's content id.
            view.setId((int) item.getContentId());

            ImageView thumbnail = (ImageView) view.findViewById(R.id.gallery_row_thumbnail);
            thumbnail.setTag(item);
            if (item.getImageUrl().length() > 0) {
                Picasso.with(getContext()).load(item.getImageUrl()).resize(200, 200).centerCrop().into(thumbnail);
            }
            ((TextView) view.findViewById(R.id.gallery_row_title)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.gallery_photo_status))
                    .setText(ContentItem.statusLabel(getContext(), item.getStatus()));
            // Reset on every bind, because a recycled row may still show another item's progress.
            view.findViewById(R.id.gallery_row_progress_bar).setVisibility(View.GONE);

            View delete = view.findViewById(R.id.gallery_row_delete_button);
            delete.setTag(item);
            delete.setVisibility(buttons);

            Button finish = (Button) view.findViewById(R.id.gallery_row_finish_button);
            finish.setTag(item);
            finish.setVisibility(buttons);
            // Internal status 6: the wizard is done and the item waits for its upload.
            finish.setText((item.getInternalStatus() == 6) ? R.string.gallery_upload : R.string.gallery_finish);
            return view;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_page, container, false);
        emptyView = view.findViewById(R.id.gallery_empty);
        view.findViewById(R.id.gallery_reload_button).setOnClickListener(new ReloadClickListener(this));

        // A new adapter per view, seeded from the static list so that earlier results show before
        // the refresh answers.
        rows = new RowAdapter(this);
        if (items != null) {
            rows.addAll(items);
        }
        ((ListView) view.findViewById(R.id.gallery_list)).setAdapter(rows);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        refreshReceiver = new RefreshReceiver(this);
        manager.registerReceiver(refreshReceiver, new IntentFilter("refreshed-gallery"));
        // Signed out, the member's items are gone from the database.
        logoutReceiver = new LogoutReceiver(this);
        manager.registerReceiver(logoutReceiver, new IntentFilter("member-logout"));
        IntentFilter upload = new IntentFilter("upload-progress");
        upload.addAction("upload-failure");
        upload.addAction("upload_success");
        progressReceiver = new UploadProgressReceiver(this);
        manager.registerReceiver(progressReceiver, upload);

        // Starts a full pass at once, even when kept items are already shown.
        refresh();
        return view;
    }

    @Override
    public final void onDestroyView() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Each receiver registered in onCreateView must be removed here; otherwise
        // LocalBroadcastManager keeps delivering to a fragment whose view is gone.
        manager.unregisterReceiver(refreshReceiver);
        manager.unregisterReceiver(logoutReceiver);
        manager.unregisterReceiver(progressReceiver);
        super.onDestroyView();
    }

    /**
     * Replaces the items kept; null drops them, and the next load empties the page first.
     */
    static void clearList(ArrayList<ContentItem> list) {
        items = list;
    }

    static void setRefreshing(boolean value) {
        refreshing = value;
    }

    /**
     * Adds the items of a state. The first state of a pass, or a cleared list, replaces the rows
     * shown until then.
     */
    static void displayItems(GalleryPageFragment page, ArrayList<ContentItem> loaded) {
        page.loading = false;
        // load has already advanced state, so 1 means these are the results for STATES[0]. For
        // example, refresh sets 0, load asks for -1 and leaves 1, and those rows replace the old
        // ones; states 2, 4 and 5 then arrive with state 2 to 4 and are appended.
        if ((page.state == 1) || (items == null)) {
            items = new ArrayList<ContentItem>();
            page.rows.clear();
        }
        // The static list and the adapter are filled together, so that a new view can rebuild from
        // items.
        items.addAll(loaded);
        page.rows.addAll(loaded);
    }

    /**
     * Loads the items of the next state; ListLoadListener shows them and calls again. A cleared
     * list empties the page at once and starts again from the first state.
     */
    final void load() {
        if (items == null) {
            items = new ArrayList<ContentItem>();
            rows.clear();
            state = 0;
        }
        // loading lets only one request run at a time; a state index of 4 or more ends the pass;
        // isAdded stops the chain once the fragment has left its activity.
        if (!loading && (state < STATES.length) && isAdded()) {
            loading = true;
            // The post-increment reads the current state and moves past it before the answer
            // arrives.
            ContentItem.loadByStatus(STATES[state++], new ListLoadListener(this));
        }
    }

    /**
     * Loads every state again; a load under way goes on from the first state.
     */
    final void refresh() {
        state = 0;
        load();
    }

    /**
     * Fetches the member's media from the server, newest first, page after page as
     * PhotoRefreshCallback asks.
     */
    final void reload() {
        // The flag is static, so neither a second tap nor another instance starts a new download
        // while one runs.
        if (!refreshing) {
            refreshing = true;
            page = 0;
            loadPage(0);
        }
    }

    /**
     * Page 0 is the newest media; a later page holds those before the oldest one stored.
     */
    final void loadPage(int number) {
        // hasMore stays true until the app reports that the member's oldest media has been loaded.
        hasMore = !ElbevikApp.getInstance().isMembersOldestLoaded();
        int before = 0;

        if (number > 0) {
            // The smallest positive elbevik id stored becomes the bound; for example, ids 57 and
            // 120 give before 57, and the request asks for media before it.
            SQLiteDatabase db = ElbevikApp.getInstance().getDatabaseHelper().getReadableDatabase();
            Cursor cursor = SQLiteInstrumentation.rawQuery(db,
                    "SELECT MIN(elbevik_id) FROM contents WHERE elbevik_id > ?", new String[] {"0"});
            if (cursor.moveToFirst()) {
                before = cursor.getInt(0);
            }
            cursor.close();
        }
        ContentItem.downloadMedia(before, 0, new PhotoRefreshCallback(this));
    }

    final void onDeleteTapped(View button) {
        ContentItem item = (ContentItem) button.getTag();

        // The listener keeps the content id, not the row, so a later confirmation does not depend
        // on the tapped view.
        AlertDialogFragment.showWithNegative(getFragmentManager(), null, getString(R.string.gallery_delete_question),
                new DeleteConfirmListener(this, (int) item.getContentId()), getString(R.string.ok),
                getString(R.string.cancel));
    }

    /**
     * Opens the item where its wizard stands: the review before the upload, or the step left.
     */
    final void onUploadTapped(View button) {
        ContentItem item = (ContentItem) button.getTag();

        // Calls the listener directly, as if the item had been picked, so the wizard opens where
        // the item stands.
        new PhotoSelectListener(this, (int) item.getContentId()).onItem(item);
    }
}
