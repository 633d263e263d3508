/*
 * Pager listener that reacts only to page selection: it gives the selected page fragment the
 * pager's shared photo adapter, so each page shown uses the same adapter.
 */
package com.elbevik.android.instant.gallery;

import android.support.v4.view.ViewPager;

final class PagerPageChangeListener implements ViewPager.OnPageChangeListener {

    private PhotoPagerFragment owner;

    PagerPageChangeListener(PhotoPagerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        // The cast assumes every pager item is a PhotoPageFragment.
        PhotoPageFragment page = (PhotoPageFragment) owner.pagerAdapter.getItem(position);

        page.setPhotoAdapter(owner.photoAdapter);
    }
}
