/*
 * Holds the state that an adapter-backed view group shares with its subclasses. This covers the
 * position of the first attached child, the current and next selection with their row ids, the
 * item counts, and the data-changed and sync flags. The subclass owns the adapter and places the
 * children, so onLayout is empty here. Selection moves through setSelectedPositionInt and
 * setNextSelectedPositionInt. checkSelectionChanged sends an accessibility event only when the
 * position or row id differs from the last one reported, and handleDataChanged clamps the next
 * selection into the new count. Listeners are only stored here, and only the click listener is
 * called.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A view group whose children come from an Adapter, keeping the selection, the first attached
 * position and the item listeners. Unlike android.widget.AdapterView, its click listeners return
 * a boolean, and it adds hover (long press and move) and check (swipe up or down) listeners.
 */
public abstract class PhotoAdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    /**
     * Long.MIN_VALUE marks "no row": it is the id of INVALID_POSITION, and of any position when
     * there is no adapter.
     */
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    public interface OnItemClickListener {
        /**
         * performItemClick ignores this return value.
         */
        boolean onItemClick(PhotoAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(PhotoAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Hover starts with a long press on an item (down), follows the finger over other items and
     * ends when it is lifted (up).
     */
    public interface OnItemHoverListener {
        boolean onItemHover(PhotoAdapterView<?> parent, View view, int position, long id);

        boolean onItemHoverDown(PhotoAdapterView<?> parent, View view, int position, long id);

        boolean onItemHoverUp(PhotoAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * A swipe up on an item checks it and a swipe down unchecks it; lifting the finger confirms.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(PhotoAdapterView<?> parent, View view, int position, long id);

        void onItemUnchecked(PhotoAdapterView<?> parent, View view, int position, long id);

        void onItemCheckConfirmed(PhotoAdapterView<?> parent, View view, int position, long id);

        void onItemUncheckConfirmed(PhotoAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * The context menu info of an item; it is android's, so context menu handlers can cast to it.
     */
    public static class AdapterContextMenuInfo extends AdapterView.AdapterContextMenuInfo {
        public AdapterContextMenuInfo(View targetView, int position, long id) {
            super(targetView, position, id);
        }
    }

    /** Position of the first attached child. */
    int mFirstPosition = 0;

    /**
     * Always kept together with mSelectedRowId by setSelectedPositionInt.
     */
    int mSelectedPosition = INVALID_POSITION;

    long mSelectedRowId = INVALID_ROW_ID;

    /** The selection the next layout applies. */
    int mNextSelectedPosition = INVALID_POSITION;

    /**
     * Set from the adapter's count in setAdapter, and the bound that handleDataChanged clamps the
     * selection to.
     */
    int mItemCount;

    /**
     * The count before the last adapter change.
     */
    int mOldItemCount;

    /** The selection last reported by checkSelectionChanged. */
    int mOldSelectedPosition = INVALID_POSITION;

    /**
     * The row id that went with mOldSelectedPosition when the selection was last reported.
     */
    long mOldSelectedRowId = INVALID_ROW_ID;

    /** Set when the adapter's data changed since the last layout. */
    boolean mDataChanged;

    /** A request to find the selected row again; each layout and handleDataChanged clear it. */
    boolean mNeedSync = false;

    boolean mInLayout = false;

    /** While set, requestLayout does nothing (selection updates that need no new layout). */
    boolean mBlockLayoutRequests = false;

    OnItemClickListener mOnItemClickListener;

    OnItemLongClickListener mOnItemLongClickListener;

    OnItemHoverListener mOnItemHoverListener;

    OnItemCheckedListener mOnItemCheckedListener;

    public PhotoAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Calls the click listener, if any, with a click sound.
     *
     * @return true when there was a listener
     */
    public boolean performItemClick(View view, int position, long id) {
        // The result only tells whether a listener was set, because the listener's own return
        // value is ignored. The accessibility event is sent even when there is no listener.
        boolean result = false;
        if (mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            result = true;
        }
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
        return result;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // Setting a listener also makes the view long-clickable, and clearing the listener with
        // null does not undo that.
        if (!isLongClickable()) {
            setLongClickable(true);
        }
        mOnItemLongClickListener = listener;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        // With no children this is mFirstPosition - 1, one before the first position.
        return mFirstPosition + getChildCount() - 1;
    }

    /**
     * @return the position of the item that holds the view (a child or a view inside one), or
     *         INVALID_POSITION
     */
    public int getPositionForView(View view) {
        // Walks up from a view inside an item to the ancestor that is a direct child of this
        // group. The walk stops at a parent that is not a View, such as the view root.
        View listItem = view;
        while (listItem.getParent() instanceof View && listItem.getParent() != this) {
            listItem = (View) listItem.getParent();
        }
        // A view from outside this group never reaches it and gets INVALID_POSITION.
        if (listItem.getParent() == this) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (getChildAt(i) == listItem) {
                    return mFirstPosition + i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * The children are placed by the subclass's layout, not here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        // The row id comes from the adapter, and a negative position or a missing adapter gives
        // INVALID_ROW_ID.
        mSelectedRowId = getItemIdAtPosition(position);
    }

    void setNextSelectedPositionInt(int position) {
        // Only the position is set here; no row id is kept for the next selection.
        mNextSelectedPosition = position;
    }

    private long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        return (adapter == null || position < 0) ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    /**
     * Reports the selection when it moved since it was last reported.
     */
    void checkSelectionChanged() {
        // Either a new position, or the same position with a different row id, counts as a change.
        // An example is item 2 being replaced by an item with a new id.
        if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
            selectionChanged();
            mOldSelectedPosition = mSelectedPosition;
            mOldSelectedRowId = mSelectedRowId;
        }
    }

    void selectionChanged() {
        // Called only when checkSelectionChanged sees a change.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    /**
     * Only views with items to show take focus.
     */
    void checkFocus() {
        T adapter = getAdapter();
        // Reads the adapter's count directly rather than mItemCount, so focusability follows the
        // adapter's current size.
        setFocusable(adapter != null && adapter.getCount() > 0);
    }

    /**
     * After a data change the selection stays where it was, kept within the new item count; with
     * no items nothing is selected.
     */
    void handleDataChanged() {
        // The pending sync request is dropped because the selection is recomputed here.
        mNeedSync = false;
        if (mItemCount > 0) {
            // With 3 items, a next selection of 5 becomes 2, and INVALID_POSITION (-1) becomes 0,
            // so when there are items one is always selected. mSelectedPosition is left alone, so
            // the check reports only if it already differs from the last report.
            int position = Math.max(0, Math.min(mNextSelectedPosition, mItemCount - 1));
            setNextSelectedPositionInt(position);
            checkSelectionChanged();
        } else {
            // Cleared directly rather than through setSelectedPositionInt, so the adapter is not
            // asked for an id.
            mSelectedPosition = INVALID_POSITION;
            mSelectedRowId = INVALID_ROW_ID;
            mNextSelectedPosition = INVALID_POSITION;
            checkSelectionChanged();
        }
    }
}
