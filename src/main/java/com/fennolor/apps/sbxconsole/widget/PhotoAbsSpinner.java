/*
 * Measures the view by the item at the next selected position and keeps that item view for reuse.
 * The kept view sits in the RecycleBin under its position, so a later get for that position
 * returns it without calling the adapter again. The measure specs are stored for measuring
 * children after onMeasure. setAdapter and resetList reset the selection state held in
 * PhotoAdapterView, and a pending data change is applied by handleDataChanged at the start of the
 * next measure. While mBlockLayoutRequests is set around setLayoutParams, requestLayout does
 * nothing, so measuring does not schedule another pass.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

/**
 * A PhotoAdapterView over a PhotoBaseAdapter that measures itself by its selected item and keeps
 * detached item views for reuse by position. The subclass lays the children out in
 * layout(int, boolean).
 */
public abstract class PhotoAbsSpinner extends PhotoAdapterView<PhotoBaseAdapter> {

    /**
     * Null until setAdapter gives one; measuring reads it and skips the item when it is null.
     */
    PhotoBaseAdapter mAdapter;

    /**
     * Set together with mWidthMeasureSpec at the end of each onMeasure, so children can be
     * measured later under the same constraints.
     */
    int mHeightMeasureSpec;

    int mWidthMeasureSpec;

    /** The padding the children are laid out within, taken from the view's padding. */
    final Rect mSpinnerPadding = new Rect();

    /**
     * Filled by onMeasure and recycleAllViews, and emptied one position at a time by get or all at
     * once by clear.
     */
    final RecycleBin mRecycler = new RecycleBin();

    /** Reused by pointToPosition for the children's hit rectangles. */
    Rect mTouchFrame;

    public PhotoAbsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        // A ViewGroup skips its own drawing by default, and clearing this flag lets this view
        // draw.
        setWillNotDraw(false);
    }

    @Override
    public PhotoBaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Shows the adapter's items with the first one selected, or clears the view for null.
     */
    @Override
    public void setAdapter(PhotoBaseAdapter adapter) {
        // The old adapter's children and selection are dropped before the new adapter is counted.
        if (mAdapter != null) {
            resetList();
        }
        mAdapter = adapter;
        // Forgetting the last reported selection makes checkSelectionChanged compare against
        // "nothing selected".
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;

        if (mAdapter != null) {
            // The previous count is kept in mOldItemCount before mItemCount takes the new
            // adapter's count.
            mOldItemCount = mItemCount;
            mItemCount = mAdapter.getCount();
            checkFocus();

            // The first item becomes both the current and the next selection, and an empty adapter
            // gets INVALID_POSITION. Only the empty case reports the selection here.
            int position = mItemCount > 0 ? 0 : INVALID_POSITION;
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);
            if (mItemCount == 0) {
                checkSelectionChanged();
            }
        } else {
            // With no adapter the count drops to zero, focus is given up, the children are removed
            // and the cleared selection is reported.
            mOldItemCount = mItemCount;
            mItemCount = 0;
            checkFocus();
            resetList();
            checkSelectionChanged();
        }
        requestLayout();
    }

    /**
     * Removes every child and clears the selection.
     */
    void resetList() {
        // Clearing mDataChanged and mNeedSync keeps the next measure from running
        // handleDataChanged on a list that was just removed.
        mDataChanged = false;
        mNeedSync = false;
        // removeAllViewsInLayout removes the children without requesting a layout, and the
        // invalidate at the end redraws the view.
        removeAllViewsInLayout();
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        invalidate();
    }

    /**
     * The height wraps the selected item (which is kept for the layout) plus the padding; the
     * specs are kept for measuring the children in layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is read again on every measure, so changes to it take effect at the next pass.
        mSpinnerPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        // The data change is applied before measuring so that mNextSelectedPosition is already
        // clamped to the new count. For example, a selection of 4 becomes 2 when 5 items shrink to
        // 3.
        if (mDataChanged) {
            handleDataChanged();
        }

        int preferredWidth = mSpinnerPadding.left + mSpinnerPadding.right;
        int preferredHeight = mSpinnerPadding.top + mSpinnerPadding.bottom;

        int position = mNextSelectedPosition;
        // Only an in-range next selection is measured. Otherwise the size is the padding alone,
        // raised to the suggested minimum.
        if (position >= 0 && mAdapter != null && position < mAdapter.getCount()) {
            // The view comes from the bin if one is kept for this position, or else from the
            // adapter. Either way it goes back into the bin, so a later get for the position finds
            // it.
            View view = mRecycler.get(position);
            if (view == null) {
                view = mAdapter.getView(position, null, this);
            }
            if (view != null) {
                mRecycler.put(position, view);
                if (view.getLayoutParams() == null) {
                    // setLayoutParams requests a layout, and blocking that request keeps measuring
                    // from scheduling another pass.
                    mBlockLayoutRequests = true;
                    view.setLayoutParams(generateDefaultLayoutParams());
                    mBlockLayoutRequests = false;
                }
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
                preferredWidth += view.getMeasuredWidth();
                // getChildHeight is the hook for how much height the item adds; here it returns
                // the measured height.
                preferredHeight += getChildHeight(view);
            }
        }

        // With padding 8+8 and a 100-px wide item the preferred width is 116, which is raised to
        // the suggested minimum and then resolved against the spec. An AT_MOST 80 spec gives 80
        // with the too-small state bit set.
        preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());
        preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSizeAndState(preferredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(preferredHeight, heightMeasureSpec, 0));

        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
    }

    int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    /**
     * Puts every child in the recycler under its position.
     */
    void recycleAllViews() {
        // Keys are adapter positions, with child i holding item mFirstPosition + i, so a get for
        // the same position finds the old view.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            mRecycler.put(mFirstPosition + i, getChildAt(i));
        }
    }

    /**
     * Lays the children out again, shifted by delta, animated or not.
     */
    abstract void layout(int delta, boolean animate);

    @Override
    public void requestLayout() {
        // Layout requests are dropped while mBlockLayoutRequests is set, as around setLayoutParams
        // in onMeasure.
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    /**
     * @return the position of the visible child at the point, or INVALID_POSITION
     */
    public int pointToPosition(int x, int y) {
        // The frame is created on the first call and reused by every later call.
        Rect frame = mTouchFrame;
        if (frame == null) {
            mTouchFrame = new Rect();
            frame = mTouchFrame;
        }

        // Children are tried from last to first so that where views overlap, the one drawn on top
        // wins. Children that are invisible or gone are skipped.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Item views taken off the view by position, for reuse at the same position.
     */
    class RecycleBin {
        /**
         * Holds at most one view per position, and a second put at the same position replaces the
         * earlier view.
         */
        private final SparseArray<View> mScrapHeap = new SparseArray<View>();

        public void put(int position, View v) {
            mScrapHeap.put(position, v);
        }

        /**
         * Takes the view kept for the position out of the bin.
         */
        View get(int position) {
            // Each view is handed out once, and later gets for the same position return null until
            // it is put back.
            View result = mScrapHeap.get(position);
            if (result != null) {
                mScrapHeap.delete(position);
            }
            return result;
        }

        /**
         * Finishes removing the views no one reused.
         */
        void clear() {
            // Views still in the bin were never taken back, so they are finally removed from the
            // group as detached views.
            for (int i = 0; i < mScrapHeap.size(); i++) {
                View view = mScrapHeap.valueAt(i);
                if (view != null) {
                    removeDetachedView(view, true);
                }
            }
            mScrapHeap.clear();
        }
    }
}
