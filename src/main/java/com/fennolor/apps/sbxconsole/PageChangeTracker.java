/*
 * ViewPager listener that records the latest scroll position and fractional offset reported while
 * paging. Page selection and scroll-state changes are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.support.v4.view.ViewPager;

class PageChangeTracker implements ViewPager.OnPageChangeListener {

    private int position;
    private float positionOffset;

    final ConsoleService service;

    PageChangeTracker(ConsoleService service) {
        this.service = service;
        position = 0;
        positionOffset = 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page, and positionOffset (from 0 up to but not
        // including 1) is how far it has scrolled toward the next page. For example, halfway from
        // page 0 to page 1 gives 0 and 0.5.
        this.position = position;
        this.positionOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
}
