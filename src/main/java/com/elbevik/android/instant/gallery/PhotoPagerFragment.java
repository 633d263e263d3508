/*
 * Builds a ViewPager with one PhotoPageFragment per entry of ORDERS, titled by the TITLES entry at
 * the same index, so the two arrays must stay the same length and in the same order. It owns the
 * one PhotoAdapter that all the pages share, and PagerPageChangeListener hands it to each page as
 * that page is selected.
 */
package com.elbevik.android.instant.gallery;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elbevik.android.instant.R;

/**
 * The collection: a page per order of the search, the newest first, then the server's own order.
 * The pages share one adapter, handed to the page selected.
 */
public class PhotoPagerFragment extends Fragment {

    // The order of each page as the server names it; null is the server's own
    private static final String[] ORDERS = {"date", null};

    private static final int[] TITLES = {R.string.collection_newest, R.string.collection_best};

    PageAdapter pagerAdapter;

    PhotoPageFragment.PhotoAdapter photoAdapter;

    /**
     * Keeps its pages, so that getItem gives the page shown.
     */
    static final class PageAdapter extends FragmentPagerAdapter {

        /**
         * Made once, up front, so that the same instances are returned every time and can be
         * reached by index when a page is selected.
         */
        private final PhotoPageFragment[] pages = new PhotoPageFragment[ORDERS.length];

        private final Resources resources;

        PageAdapter(FragmentManager manager, Resources resources) {
            super(manager);
            this.resources = resources;
            for (int i = 0; i < ORDERS.length; i++) {
                pages[i] = PhotoPageFragment.newInstance(ORDERS[i]);
            }
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the stored page rather than a new one, so the page the pager shows is the
            // one that received the adapter.
            return pages[position];
        }

        @Override
        public final int getCount() {
            return pages.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return resources.getString(TITLES[position]);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.photo_pager, container, false);
        // Created before the pager and the listener, so there is an adapter to hand to the first
        // page.
        photoAdapter = new PhotoPageFragment.PhotoAdapter(getActivity());
        pagerAdapter = new PageAdapter(getChildFragmentManager(), getResources());
        pager.setAdapter(pagerAdapter);

        PagerPageChangeListener listener = new PagerPageChangeListener(this);
        pager.addOnPageChangeListener(listener);
        // The first page is shown without a page change.
        listener.onPageSelected(0);
        return pager;
    }
}
