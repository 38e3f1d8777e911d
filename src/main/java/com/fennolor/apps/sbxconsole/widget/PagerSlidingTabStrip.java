/*
 * Horizontally scrolling row of tabs tied to a ViewPager. setViewPager records the pager,
 * registers a PageListener and builds the tabs from the adapter. The listener keeps
 * mCurrentPosition and mCurrentPositionOffset in step with the pager's scrolling; onDraw uses
 * those two fields to place the indicator line, and scrollToTab keeps the current tab centred. Tab
 * styles (selected state, titles, colours, icons) follow the pager's current item and are
 * refreshed on page selection or through notifyPageTabsChanged. Each callback is passed on to an
 * optional delegate listener after the strip has handled it.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page, with a line under the current one that follows
 * the pager's scrolling. A tap on a tab shows its page. The pager's adapter supplies the tabs:
 * an IconTabProvider gives icons, any other adapter gives its page titles, coloured by the adapter
 * when it is a TextTabProvider.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * An adapter that shows icons instead of titles.
     */
    public interface IconTabProvider {
        /**
         * selected is true for the pager's current page, so the adapter can return a different
         * icon for it.
         */
        int getPageIconResId(int position, boolean selected);

        /** Whether the page's icon is shown. */
        boolean isPageIconOn(int position);
    }

    /**
     * An adapter that colours its page titles.
     */
    public interface TextTabProvider {
        int getPageTitleColor(int position, boolean selected);
    }

    /**
     * An opaque ARGB colour for the indicator line.
     */
    private static final int INDICATOR_COLOR = 0xFFF7920C;

    private final LinearLayout mTabsContainer;

    private final PageListener mPageListener = new PageListener();

    private ViewPager.OnPageChangeListener mDelegatePageListener = null;

    private ViewPager mPager = null;

    /**
     * The page at the left of the current scroll, and the fraction of the way towards the next
     * page (0 to 1); onDraw uses these to place the line.
     */
    private int mCurrentPosition = 0;

    private float mCurrentPositionOffset = 0.0f;

    /**
     * Applied to tabs built later as well as to existing ones, through setTabMinWidth.
     */
    private int mTabMinWidth = 0;

    private final int mTabPadding;

    private final int mIndicatorHeight;

    private final Paint mIndicatorPaint = new Paint();

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Fill-viewport stretches the tab row to the strip's full width when the tabs are
        // narrower, so their layout weights share out the free space.
        setFillViewport(true);
        // A FrameLayout skips onDraw by default, and the indicator line is drawn there.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        // The sizes are converted from dp to pixels once: 12 dp of padding is 24 px at a density
        // of 2.
        mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        mIndicatorPaint.setColor(INDICATOR_COLOR);

        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The strip starts from the pager's current page with no scroll offset, so the line sits
        // under that tab until the first scroll callback.
        mCurrentPosition = pager.getCurrentItem();
        mCurrentPositionOffset = 0.0f;
        pager.addOnPageChangeListener(mPageListener);
        // If the pager has no adapter yet, no tabs are built; notifyPageTabsChanged must be called
        // again once one is set.
        notifyPageTabsChanged();
    }

    /**
     * The listener is told of the pager's page changes after the strip has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setTabMinWidth(int minWidth) {
        mTabMinWidth = minWidth;
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            mTabsContainer.getChildAt(i).setMinimumWidth(minWidth);
        }
    }

    /**
     * Builds the tabs again when the page count changed, then asks the adapter again for every
     * tab's title, colour and icon.
     */
    public void notifyPageTabsChanged() {
        PagerAdapter adapter = (mPager != null) ? mPager.getAdapter() : null;
        if (adapter == null) {
            return;
        }

        int count = adapter.getCount();
        // The tabs are rebuilt only when the page count changed; with the same count the existing
        // views are kept and only restyled.
        if (count != mTabsContainer.getChildCount()) {
            mTabsContainer.removeAllViews();
            for (int i = 0; i < count; i++) {
                View tab;
                if (adapter instanceof IconTabProvider) {
                    ImageButton icon = new ImageButton(getContext());
                    icon.setBackgroundColor(Color.TRANSPARENT);
                    tab = icon;
                } else {
                    TextView text = new TextView(getContext());
                    text.setGravity(Gravity.CENTER);
                    text.setSingleLine();
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tab = text;
                }
                // A per-tab copy of the index, so each click listener opens its own page.
                final int position = i;
                tab.setFocusable(true);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(position);
                    }
                });
                tab.setPadding(mTabPadding, 0, mTabPadding, 0);
                tab.setMinimumWidth(mTabMinWidth);
                // With width WRAP_CONTENT and weight 1, the tabs first take their own width and
                // then share any space that is left.
                mTabsContainer.addView(tab, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            }
            // This keeps the indicator position within the new count. For example, position 4 with
            // 3 pages becomes 2; with 0 pages it becomes 0, and onDraw then finds no tab and draws
            // nothing.
            if (mCurrentPosition >= count) {
                mCurrentPosition = Math.max(count - 1, 0);
            }
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        PagerAdapter adapter = mPager.getAdapter();
        // Selection follows the pager's current item, not mCurrentPosition, so styles change on
        // page selection while the line moves during the scroll.
        int selected = mPager.getCurrentItem();
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View tab = mTabsContainer.getChildAt(i);
            tab.setSelected(i == selected);
            if (tab instanceof ImageButton) {
                IconTabProvider icons = (IconTabProvider) adapter;
                ((ImageButton) tab).setImageResource(icons.getPageIconResId(i, i == selected));
                // INVISIBLE keeps the tab's space, so hiding an icon does not shift the tabs
                // beside it.
                tab.setVisibility(icons.isPageIconOn(i) ? View.VISIBLE : View.INVISIBLE);
            } else {
                TextView text = (TextView) tab;
                text.setText(adapter.getPageTitle(i));
                if (adapter instanceof TextTabProvider) {
                    text.setTextColor(((TextTabProvider) adapter).getPageTitleColor(i, i == selected));
                }
            }
        }
    }

    private void scrollToTab(int position, int offset) {
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Keeps the current tab in the middle of the strip where the row is wider than it.
            scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();

        // While the pager scrolls, the line moves and stretches towards the next tab.
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        if (mCurrentPositionOffset > 0.0f && next != null) {
            // Linear interpolation between the two tabs: a current tab at 0–100, a next tab at
            // 100–250 and an offset of 0.5 give a line from 50 to 175.
            left += (next.getLeft() - left) * mCurrentPositionOffset;
            right += (next.getRight() - right) * mCurrentPositionOffset;
        }
        int bottom = getHeight();
        // The line is drawn across the strip's bottom edge, mIndicatorHeight pixels tall.
        canvas.drawRect(left, bottom - mIndicatorHeight, right, bottom, mIndicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the visible area, and positionOffset is how far
            // the view has moved towards position + 1.
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;

            View tab = mTabsContainer.getChildAt(position);
            if (tab != null) {
                // The scroll offset is the same fraction of the tab's width, so the centring
                // follows the pages smoothly.
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }
            invalidate();

            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles();

            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When the scroll settles, the strip snaps to the pager's current item with no
                // offset, so the line rests exactly under the selected tab whatever the last
                // scroll callback reported.
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentPositionOffset = 0.0f;
                scrollToTab(mCurrentPosition, 0);
                invalidate();
            }

            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
