/*
 * Each instance searches the server in its own order, stored in its arguments by newInstance, and
 * fills the adapter that PhotoPagerFragment hands to the selected page. setPhotoAdapter and
 * onCreateView can come in either order, so load runs from whichever of the two finishes second,
 * once both the grid and the adapter exist. GalleryLoadListener fills in the first results and
 * GalleryAppendListener adds later ones, which the more button requests starting from the current
 * count.
 */
package com.elbevik.android.instant.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.astuetz.util.SearchQuery;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.upload.ContentItem;
import com.squareup.picasso.Picasso;

/**
 * A page of the collection: the results of a search in one order, in a grid, with a button that
 * adds the next results. The pages share one adapter, which the page selected fills.
 */
public class PhotoPageFragment extends Fragment implements View.OnClickListener {

    /**
     * The page that shows the adapter's items, for the clicks of their cells.
     */
    static final class ItemHolder {
        /**
         * Shared by all cell listeners; changing fragment here sends the clicks of every existing
         * cell to the page that now shows the adapter.
         */
        PhotoPageFragment fragment;
    }

    /**
     * A cell per item: its thumbnail, which holds the item as tag and opens its preview.
     */
    static final class PhotoAdapter extends ArrayAdapter<ContentItem> {

        final ItemHolder holder = new ItemHolder();

        PhotoAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.photo_page_item, parent, false);
                view.setOnClickListener(new PhotoPreviewClickListener(holder));
            }

            ContentItem item = getItem(position);
            view.setTag(item);
            if (item.getImageUrl().length() > 0) {
                // The inflated cell is itself the ImageView; an empty URL leaves it without a new
                // image.
                Picasso.with(getContext()).load(item.getImageUrl()).into((ImageView) view);
            }
            return view;
        }
    }

    PhotoAdapter photoAdapter;

    View progressView;

    private GridView grid;

    static PhotoPageFragment newInstance(String order) {
        PhotoPageFragment page = new PhotoPageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("order", order);
        page.setArguments(arguments);
        return page;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_page, container, false);
        grid = (GridView) view.findViewById(R.id.photo_page_grid);
        progressView = view.findViewById(R.id.photo_page_progress);
        view.findViewById(R.id.photo_page_more).setOnClickListener(this);

        // Selected before its view was made, the page loads now.
        if (photoAdapter != null) {
            load();
        }
        return view;
    }

    /**
     * The page becomes the one that shows the shared adapter, filled with its first results.
     */
    final void setPhotoAdapter(PhotoAdapter adapter) {
        photoAdapter = adapter;
        // Pointing the holder here before loading makes taps on cells reach this page.
        adapter.holder.fragment = this;

        if (grid != null) {
            load();
        }
    }

    private void load() {
        grid.setAdapter(photoAdapter);
        progressView.setVisibility(View.VISIBLE);
        // Offset 0 asks for the first results.
        ContentItem.search(new SearchQuery("", getArguments().getString("order"), 0),
                new GalleryLoadListener(this));
    }

    /**
     * The more button: the results after those shown.
     */
    @Override
    public final void onClick(View button) {
        if (photoAdapter != null) {
            // The offset is the number of results already shown; for example, 30 cells ask for
            // results from 30 on.
            ContentItem.search(new SearchQuery("", getArguments().getString("order"), photoAdapter.getCount()),
                    new GalleryAppendListener(this));
        }
    }
}
