/*
 * Lays out adapter-supplied item views in a horizontal strip and moves them in response to touch,
 * key, fling, hover and drag input, pulling the strip back when an end item leaves its edge.
 * Gesture callbacks from the GestureDetector, the key handlers and four self-reposting runnables
 * (fling, hover scroll, drag scroll, bounce) all move children through trackMotionScroll or
 * bounceBackScroll. Those two shift children, detach off-screen ones into mRecycler and refill the
 * gaps through makeAndAddView and setUpChild. The mIsList* flags and mShouldStopFling are shared
 * state that decide which input wins and when performBounceBack may post a bounce.
 * calculateOverscroll then records the edge gap that draw() renders as a glow.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.StyleableIds;

/**
 * Acts as its own GestureDetector listener, so the onDown, onScroll, onFling, onSingleTapUp and
 * onLongPress methods below receive the events that onTouchEvent feeds to mGestureDetector.
 */
public class PhotoGalleryView extends PhotoAbsSpinner implements GestureDetector.OnGestureListener {

    private static final boolean localLOGV = false;

    private static final String TAG = "SbxConsole.PhotoGalleryView";

    private static final boolean ENABLE_CENTER_LOCK = false;

    private static final boolean ENABLE_DELAY_HIGHLIGHT = true;

    private static final boolean ENABLE_LONGPRESS = true;

    /**
     * Read once when the class loads. onDown and performHover wait this long before
     * mHighlightRunnable presses the touched item, so a scroll that starts sooner can cancel the
     * highlight before it shows.
     */
    private static int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    /**
     * performHoverDown presses the hovered item at once and posts mHighlightRunnable again after
     * this delay.
     */
    private static int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    /**
     * Duration of the animation in milliseconds
     */
    int mAnimationDuration = 500;

    /**
     * True while BounceRunnable is animating. detachOffScreenChildren detaches nothing while it is
     * set, and onDown drops the touched position so a touch during a bounce cannot click.
     */
    boolean mIsListBounce = false;

    /**
     * Hover mode. performHoverDown sets it and onUp clears it. While it is set, move events in
     * onTouchEvent track the item under the finger and scroll at the edges, and onScroll and
     * onFling refuse the gesture.
     */
    private boolean mIsListHover = false;

    /**
     * Set by runDragScroll and cleared by stopDragScroll. Like hover mode, it blocks scrolls and
     * flings and makes getLimitedMotionScrollAmount clamp hard at the edges.
     */
    private boolean mIsListDrag = false;

    /**
     * Set when a vertical fling lands on an item while a check listener exists. For the rest of
     * the gesture, onScroll takes its vertical branch and moves nothing. onUp sends the confirm
     * callback and clears the flag.
     */
    private boolean mIsListCheck = false;

    /**
     * Set by the first horizontal onScroll and kept until onUp. It locks the rest of the gesture
     * into horizontal scrolling, forces later flings to be horizontal and holds back
     * performBounceBack.
     */
    private boolean mIsListScroll = false;

    /**
     * True from startUsingVelocity until endFling. getLimitedMotionScrollAmount raises the
     * overscroll divisor more slowly (0.4 instead of 1.0 per call) while it is set.
     */
    boolean mIsListFling = false;

    /**
     * Set after a tap posts its click. It stops onUp from clearing the pressed state, so the
     * tapped item stays highlighted until mUnhighlightRunnable runs SELECT_HIGHLIGHT_TIMEOUT
     * later.
     */
    boolean mIsSelectHighlighting = false;

    /**
     * Records the direction of the vertical fling: true for upward (onItemChecked), false for
     * downward. onUp uses it to choose between onItemCheckConfirmed and onItemUncheckConfirmed.
     */
    private boolean mIsListCheckConfirmedOnUp = false;

    /**
     * A bounce toward the left inset is pending. trackMotionScroll sets it when a rightward move
     * gets clamped, and setMenuSpacingLeft sets it too. performBounceBack posts the bounce and
     * clears the flag.
     */
    private boolean mIsNeedBounceBackLeft = false;

    private boolean mIsNeedBounceBackRight = false;

    /**
     * Divisor applied to moves past an end item. It grows on each overscrolling call up to 4 and
     * returns to 1 when a bounce is posted or when the far end item is not attached.
     */
    private float mDecelerateRatio = 1.0f;

    /**
     * Together with mPrevScrollY, this is the anchor point from onDown. onScroll measures deltas
     * from it to classify the motion as vertical or horizontal, and moves it only on clearly
     * vertical steps.
     */
    private float mPrevScrollX = 0;

    private float mPrevScrollY = 0;

    /**
     * Marks mFirstPositionLeftEdge as holding no remembered edge.
     */
    private static final int INVALID_LEFTEDGE = -9999;

    /**
     * Left edge of the first attached child, saved before the children are detached (in layout,
     * updateList or setListState). fillGallery rebuilds from it so items keep their place, then
     * resets it to INVALID_LEFTEDGE.
     */
    private int mFirstPositionLeftEdge = INVALID_LEFTEDGE;

    /**
     * The position of the item that received the user's down touch.
     */
    int mDownTouchPosition;

    /**
     * Position under the finger at the previous hover move. Comparing it with the new position
     * lets onTouchEvent fire performHover only when the finger crosses onto another item.
     */
    int mPrevTouchPosition;

    /**
     * The view of the item that received the user's down touch.
     */
    View mDownTouchView;

    /**
     * Executes the delta scrolls from a fling or scroll movement.
     */
    FlingRunnable mFlingRunnable = new FlingRunnable();

    /**
     * Animates the strip back inside its insets. The bounce runnables below start it after
     * performBounceBack posts them.
     */
    private BounceRunnable mBounceRunnable = new BounceRunnable();

    /**
     * Scrolls the strip while a hovering finger sits in one of the edge zones that onTouchEvent
     * checks.
     */
    private HoverScrollRunnable mHoverScrollRunnable = new HoverScrollRunnable();

    /**
     * Scrolls the strip while runDragScroll reports a point in an edge zone.
     */
    private DragScrollRunnable mDragScrollRunnable = new DragScrollRunnable();

    /**
     * Posted by the first horizontal onScroll when callbacks during fling are off. If no fling
     * follows within SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT (onFling removes this runnable), it lifts
     * the suppression and reports the selection that is now current.
     */
    private Runnable mDisableSuppressSelectionChangedRunnable = new Runnable() {
        @Override
        public void run() {
            mSuppressSelectionChanged = false;
            selectionChanged();
        }
    };

    /**
     * performBounceBack posts this and its right-hand twin with a 10 ms delay. It removes both
     * before each post, so at most one bounce is pending.
     */
    private Runnable mBounceBackLeftRunnable = new Runnable() {
        @Override
        public void run() {
            animateBounceBackLeft();
        }
    };

    private Runnable mBounceBackRightRunnable = new Runnable() {
        @Override
        public void run() {
            animateBounceBackRight();
        }
    };

    /**
     * Looks up the child from the position when it runs rather than when it was posted, because
     * the children may have shifted or been detached in between. A negative position means the
     * touch was dropped, so nothing is pressed.
     */
    Runnable mHighlightRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDownTouchPosition >= 0) {
                mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
                if (mDownTouchView != null) {
                    mDownTouchView.setPressed(true);
                }
                invalidate();
            }
        }
    };

    /**
     * Ends a tap highlight: clears pressed on all children and lets the next onUp clear highlights
     * again.
     */
    Runnable mUnhighlightRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchUnpress();
            mIsSelectHighlighting = false;
        }
    };

    /**
     * Enters hover mode. onDown, onScroll and onUp remove any pending copy of it.
     */
    private Runnable mHoverDownRunnable = new Runnable() {
        @Override
        public void run() {
            performHoverDown();
        }
    };

    /**
     * fireStopFling(true) posts this with a delay so a touch during a fling stops it shortly
     * after. onFling removes it first so that a new fling is not cut off.
     */
    private Runnable mFireStopFlingRunnable = new Runnable() {
        @Override
        public void run() {
            mFlingRunnable.stop(false);
        }
    };

    /**
     * When fling runnable runs, it resets this to false. Any method along the
     * path until the end of its run() can set this to true to abort any
     * remaining fling. For example, if we've reached either the leftmost or
     * rightmost item, we will set this to true.
     */
    boolean mShouldStopFling;

    /**
     * The currently selected item's child.
     */
    private View mSelectedChild;

    /**
     * Whether to continuously callback on the item selected listener during a
     * fling.
     */
    private boolean mShouldCallbackDuringFling = true;

    /**
     * Whether to callback when an item that is not selected is clicked.
     */
    private boolean mShouldCallbackOnUnselectedItemClick = true;

    /**
     * If true, do not callback to item selected listener.
     */
    boolean mSuppressSelectionChanged;

    /**
     * If true, we have received the "invoke" (center or enter buttons) key
     * down. This is checked before we action on the "invoke" key up, and is
     * subsequently cleared.
     */
    private boolean mReceivedInvokeKeyDown;

    /**
     * Built by dispatchLongPress just before the context menu is requested, and returned by
     * getContextMenuInfo while the menu is being created.
     */
    private AdapterContextMenuInfo mContextMenuInfo;

    /**
     * True from onDown until the first onScroll. This makes the highlight clearing and the
     * selection-suppression setup in onScroll happen only once per gesture.
     */
    private boolean mIsFirstScroll;

    /**
     * Last nonzero direction seen by trackMotionScroll: true means content moving left (negative
     * delta). A zero delta reuses it, so the fill and detach direction stays stable.
     */
    protected boolean mTrackMotionToLeft = true;

    /**
     * Same as mTrackMotionToLeft, but for bounceBackScroll.
     */
    protected boolean mBounceBackToLeft = true;

    // To support deleting items with animation
    Runnable mDeleteAnimationCallback = null;

    /**
     * Number of delete animations still running. Each onAnimationEnd decrements it, and the one
     * that brings it to zero applies the new positions and posts the callback.
     */
    int mDeleteAnimationCallbackCount = 0;

    /**
     * Selected position after the checked items are removed, computed by deleteAnimation.
     */
    int mDeleteAnimationNewPos = 0;

    /**
     * First visible position after the checked items are removed, computed by deleteAnimation.
     */
    int mDeleteAnimationNewFirstPos = 0;

    /** Current overscroll distances in pixels */
    int mOverscrollDistanceLeft = 0;

    /**
     * Right-side counterpart of mOverscrollDistanceLeft. calculateOverscroll zeroes both and then
     * sets at most one, so draw() never shows both sides at once.
     */
    int mOverscrollDistanceRight = 0;

    /**
     * draw() renders the overscroll effect only when all four of these drawables are non-null.
     */
    Drawable mOverscrollGlowLeftDrawable = null;

    Drawable mOverscrollGlowRightDrawable = null;

    Drawable mOverscrollEdgeLeftDrawable = null;

    Drawable mOverscrollEdgeRightDrawable = null;

    /**
     * When true, onDown asks the parent not to intercept for the whole gesture, not just once a
     * horizontal scroll starts.
     */
    private boolean mIsDisallowParentInterceptTouchEvent = false;

    /**
     * While the adapter has at most this many items and all of them are attached,
     * detachOffScreenChildren keeps every child, and the boundary code checks whether the whole
     * set fits inside the insets.
     */
    private static final int MAX_ITEMS_PER_PAGE = 30;

    private static final int FLING_TIMER_INTERVAL = 20;

    /**
     * Maximum pixels FlingRunnable moves the content per frame.
     */
    private static final int MAX_FLING_STEP = 30;

    /**
     * Not final: onTouchEvent sets it to 8, 4 or 2 depending on how close the hovering finger is
     * to an edge.
     */
    int MAX_HOVER_STEP = 8;

    /**
     * Not final: runDragScroll sets it to 8, 4 or 2 the same way for drag scrolling.
     */
    int MAX_DRAG_STEP = 8;

    /**
     * How long after the first scroll selection callbacks stay suppressed when no fling follows.
     */
    private static final int SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT = 250;

    /**
     * How long a tapped item stays pressed after the click is posted.
     */
    private static final int SELECT_HIGHLIGHT_TIMEOUT = 3000;

    /**
     * Delay before a fling that a touch interrupted is actually stopped.
     */
    private static final int FIRE_STOPFLING_DELAY = 100;

    /**
     * Gap in pixels between neighbouring items. pointToPosition also widens each child's hit area
     * by this amount on both sides.
     */
    private int mSpacing = 0;

    /**
     * Extra inset added to the left padding. Boundaries, overscroll and bounce targets all measure
     * from paddingLeft plus this value.
     */
    private int mMenuSpacingLeft = 0;

    private int mMenuSpacingRight = 0;

    // Image drawn behind the selected item
    private Drawable mGlowImage = null;

    /**
     * getChildStaticTransformation applies this alpha to every child except mSelectedChild.
     */
    private float mUnselectedAlpha;

    /**
     * Multiplier applied to the horizontal fling velocity in onFling. For example, 0.5 halves the
     * fling speed.
     */
    private float mVelocityScale = 1.0f;

    // Used to keep track of view positioning
    private int mLeftMost;

    /**
     * Together with mLeftMost, layout resets it to 0. makeAndAddView widens it only for views
     * reused from the recycler.
     */
    private int mRightMost;

    // Vertical gravity of the children
    private int mGravity;

    /**
     * Receives every event in onTouchEvent. Long press on it is switched on or off at each
     * ACTION_DOWN.
     */
    private GestureDetector mGestureDetector;

    // Physical unit conversion functions
    public float DIP(float f) {
        // Converts density-independent pixels to pixels using the display density. For example,
        // DIP(5) returns 10.0 on a density-2.0 screen, which is the 10 px overscroll threshold
        // used in draw().
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, f,
                getResources().getDisplayMetrics());
    }

    public float SP(float f) {
        // Converts scaled pixels to pixels using the display metrics, so the result also follows
        // the user's font scale.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, f,
                getResources().getDisplayMetrics());
    }

    public PhotoGalleryView(Context context) {
        this(context, null);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs) {
        // Uses the platform gallery style attribute as the default style.
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public PhotoGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mGestureDetector = new GestureDetector(context, this);

        if (mGestureDetector != null) {
            mGestureDetector.setIsLongpressEnabled(true);
        }

        // Only indices 0, 2 and 3 of the Gallery styleable are read. They feed gravity (default
        // BOTTOM), spacing (default 0) and unselected alpha (default 1.0).
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                StyleableIds.Gallery, defStyle, 0);
        int gravity = attributes.getInt(0, Gravity.BOTTOM);
        // A negative gravity value is ignored, so mGravity keeps its initial 0, which matches no
        // case in calculateTop and places children at top 0.
        if (gravity >= 0) {
            setGravity(gravity);
        }

        setSpacing(attributes.getDimensionPixelOffset(2, (int) DIP(0)));

        setUnselectedAlpha(attributes.getFloat(3, 1.0f));

        // The TypedArray must be recycled once all values are read.
        attributes.recycle();
    }

    /**
     * Sets the spacing (in pixels) between items in the gallery
     * 
     * @param spacing Spacing between items in the gallery
     */
    public void setSpacing(int spacing) {
        // Does not trigger a relayout. The new gap applies the next time children are placed or
        // hit-tested.
        mSpacing = spacing;
    }

    /**
     * Sets the alpha of items that are not selected in the gallery.
     * 
     * @param unselectedAlpha the alpha for the items that are not selected.
     */
    public void setUnselectedAlpha(float unselectedAlpha) {
        // Takes effect when children are next drawn through getChildStaticTransformation.
        mUnselectedAlpha = unselectedAlpha;
    }

    public void setVelocityScale(float velocityScale) {
        mVelocityScale = velocityScale;
    }

    public void disallowParentInterceptTouchEvent(boolean disallow) {
        // onScroll requests this from the parent anyway once a horizontal scroll begins. Setting
        // the flag moves the request forward to the down event.
        mIsDisallowParentInterceptTouchEvent = disallow;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {

        // Gives the selected child full opacity and every other child mUnselectedAlpha. Returning
        // true tells the ViewGroup to apply the transformation.
        t.clear();
        t.setAlpha(child == mSelectedChild ? 1.0f : mUnselectedAlpha);

        return true;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenu() {
        // Only acts while this view is pressed and an item is selected, and targets the selected
        // child. An unattached child is passed on as null.
        if (isPressed() && mSelectedPosition >= 0) {
            int index = mSelectedPosition - mFirstPosition;
            View v = getChildAt(index);
            return dispatchLongPress(v, mSelectedPosition, mSelectedRowId);
        }

        return false;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Maps the child view back to its adapter position. A view that is not one of the items
        // returns false without showing a menu.
        if (originalView != null) {
            final int longPressPosition = getPositionForView(originalView);
            if (longPressPosition >= 0) {
                return dispatchLongPress(originalView, longPressPosition,
                        mAdapter.getItemId(longPressPosition));
            }
        }

        return false;
    }

    /**
     * The item long-click listener runs first and is passed mDownTouchView and mDownTouchPosition,
     * not the view and position arguments. If it declines, a context menu is requested for this
     * view with the arguments stored as mContextMenuInfo. Haptic feedback fires only if one of the
     * two handled it.
     */
    private boolean dispatchLongPress(View view, int position, long id) {
        boolean handled = false;

        if (mOnItemLongClickListener != null) {
            handled = mOnItemLongClickListener.onItemLongClick(this, mDownTouchView,
                    mDownTouchPosition, id);
        }
        if (!handled) {
            mContextMenuInfo = new AdapterContextMenuInfo(view, position, id);
            handled = super.showContextMenuForChild(this);
        }
        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        return handled;
    }

    /**
     * Left empty so the pressed state of this view is not pushed to every child. Individual items
     * are pressed explicitly by the highlight runnables and dispatchPress.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Sends keys straight to this view's onKeyDown and onKeyUp instead of to the focused
        // child, so D-pad and Enter always drive the selection here.
        return event.dispatch(this);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams are accepted. setUpChild casts to them.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    // Supports vertical gravity, defaults to bottom alignment
    public void setGravity(int gravity) {
        // Relayout happens only when the value actually changes.
        if (mGravity != gravity) {
            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * During layout the measured sizes are used, because the child has not been laid out yet. Only
     * exact TOP, CENTER_VERTICAL and BOTTOM values match, and anything else gives top 0. For
     * example, with height 200, padding 10 and 10, and child 100: TOP gives 10, CENTER_VERTICAL
     * gives 10 + 80/2 = 50, BOTTOM gives 200 - 10 - 100 = 90.
     */
    private int calculateTop(View child, boolean duringLayout) {
        int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;

        switch (mGravity) {
            case Gravity.TOP:
                childTop = mSpinnerPadding.top;
                break;
            case Gravity.CENTER_VERTICAL:
                int availableSpace = myHeight - mSpinnerPadding.bottom
                        - mSpinnerPadding.top - childHeight;
                childTop = mSpinnerPadding.top + (availableSpace / 2);
                break;
            case Gravity.BOTTOM:
                childTop = myHeight - mSpinnerPadding.bottom - childHeight;
                break;
        }
        return childTop;
    }

    @Override
    int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // The scrollbar thumb spans the full view width.
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Estimates the scroll position as mFirstPosition times the average attached-child width,
        // plus how far the first child sits left of the padding. For example, 4 children spanning
        // -20 to 380 give an average of 100; with mFirstPosition 5 and paddingLeft 0 the offset is
        // 0 + 20 + 500 = 520. The average is an integer division taken before multiplying, and
        // negative results are clamped to 0.
        int offset = 0;
        final int currentChildCount = getChildCount();
        final int paddingLeft = getPaddingLeft();
        final View leftChild = getChildAt(0);
        final View rightChild = getChildAt(currentChildCount - 1);

        if (leftChild != null && rightChild != null) {
            // Current scroll position is proportional to the average width
            // of the child views seen on the screen
            final int childIndex = mFirstPosition;
            final int leftEdge = leftChild.getLeft();
            final int rightEdge = rightChild.getRight();
            final int widthScrolled = (rightEdge - leftEdge) / currentChildCount * childIndex;

            offset = paddingLeft - leftEdge + widthScrolled;
        }

        offset = (offset < 0) ? 0 : offset;
        return offset;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Total range is the average attached-child width times the item count, plus both
        // paddings. For example, an average of 100 over 20 items with no padding gives 2000. With
        // no children the range is 0.
        final int itemsSeen = getChildCount();
        final int totalItems = mItemCount;
        final View leftChild = getChildAt(0);
        final View rightChild = getChildAt(itemsSeen - 1);
        int offset = 0;
        if (leftChild != null && rightChild != null) {
            final int averageViewSize = (rightChild.getRight() - leftChild.getLeft())
                    / itemsSeen;
            offset = averageViewSize * totalItems + getPaddingLeft()
                    + getPaddingRight();
        }
        return offset;
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        /*
         * We don't want to pass the selected state given from its parent to its
         * children since this widget itself has a selected state to give to its
         * children.
         */
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws the glow image centred on the selected child before super.draw, so the children
        // paint over it. For example, a child at left 100 with width 200 and a glow 240 wide gives
        // a glow left of 100 + (200 - 240)/2 = 80.
        if (mGlowImage != null && mSelectedPosition >= 0) {
            final View selectedChild = getChildAt(mSelectedPosition
                    - mFirstPosition);
            if (selectedChild != null) {
                int glowRectLeft = selectedChild.getLeft()
                        + (selectedChild.getWidth() - mGlowImage
                                .getIntrinsicWidth()) / 2;
                int glowRectTop = selectedChild.getTop();
                glowRectTop += (selectedChild.getHeight() - mGlowImage
                        .getIntrinsicHeight()) / 2;
                int glowRectRight = glowRectLeft + mGlowImage.getIntrinsicWidth();
                int glowRectBottom = glowRectTop + mGlowImage.getIntrinsicHeight();
                canvas.save();
                mGlowImage.setBounds(glowRectLeft, glowRectTop, glowRectRight,
                        glowRectBottom);
                mGlowImage.draw(canvas);
                canvas.restore();
            }
        }
        super.draw(canvas);

        // The overscroll effect needs all four drawables. Without them only the glow image and the
        // children are drawn.
        if (mOverscrollGlowLeftDrawable == null
                || mOverscrollGlowRightDrawable == null
                || mOverscrollEdgeLeftDrawable == null
                || mOverscrollEdgeRightDrawable == null) {
            return;
        }

        // Drawn only past a 5 dp overshoot, left side first. The glow width is 0.8 of the
        // overshoot beyond 10 dp, the edge width is 0.3 of the overshoot capped at 15 dp, and
        // opacity is 50 × distance / width clamped to 0.1–0.8. For example, at density 1, distance
        // 60 and width 600: glow 40, edge 15, opacity 0.8 × 255 = 204. At distance 6 and width
        // 600: opacity 0.5, which is 127.
        if (mOverscrollDistanceLeft > (int) DIP(5)) {
            // Glow
            int lowerRight = (int) Math.max((mOverscrollDistanceLeft - DIP(10)) * 0.8f, 0.0f);
            int lowerBottom = getHeight();

            // Edge
            int upperRight = (int) Math.min(mOverscrollDistanceLeft * 0.3f, DIP(15));

            // Opacity grows with the overscroll distance relative to the width
            int opaque = (int) (Math.max(Math.min(50.0f * mOverscrollDistanceLeft / getWidth(),
                    0.8f), 0.1f) * 255.0f);

            canvas.save();
            mOverscrollGlowLeftDrawable.setAlpha(opaque);
            mOverscrollGlowLeftDrawable.setDither(true);
            mOverscrollGlowLeftDrawable.setFilterBitmap(true);
            mOverscrollGlowLeftDrawable.setBounds(0, 0, lowerRight, lowerBottom);
            mOverscrollGlowLeftDrawable.draw(canvas);

            mOverscrollEdgeLeftDrawable.setAlpha(opaque);
            mOverscrollEdgeLeftDrawable.setDither(true);
            mOverscrollEdgeLeftDrawable.setFilterBitmap(true);
            mOverscrollEdgeLeftDrawable.setBounds(0, 0, upperRight, lowerBottom);
            mOverscrollEdgeLeftDrawable.draw(canvas);
            canvas.restore();
        } else if (mOverscrollDistanceRight > (int) DIP(5)) {
            // Glow
            int lowerLeft = getWidth()
                    - (int) Math.max((mOverscrollDistanceRight - DIP(10)) * 0.8f, 0.0f);

            // Edge
            int upperLeft = getWidth()
                    - (int) Math.min(mOverscrollDistanceRight * 0.3f, DIP(15));

            // Mirrors the left side, with both rectangles anchored at the right edge and extending
            // inward.
            int width = getWidth();
            int lowerBottom = getHeight();

            // Opacity grows with the overscroll distance relative to the width
            int opaque = (int) (Math.max(Math.min(50.0f * mOverscrollDistanceRight / getWidth(),
                    0.8f), 0.1f) * 255.0f);

            canvas.save();
            mOverscrollGlowRightDrawable.setAlpha(opaque);
            mOverscrollGlowRightDrawable.setDither(true);
            mOverscrollGlowRightDrawable.setFilterBitmap(true);
            mOverscrollGlowRightDrawable.setBounds(lowerLeft, 0, width, lowerBottom);
            mOverscrollGlowRightDrawable.draw(canvas);

            mOverscrollEdgeRightDrawable.setAlpha(opaque);
            mOverscrollEdgeRightDrawable.setDither(true);
            mOverscrollEdgeRightDrawable.setFilterBitmap(true);
            mOverscrollEdgeRightDrawable.setBounds(upperLeft, 0, width, lowerBottom);
            mOverscrollEdgeRightDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Full rebuild of the children: refreshes the data, recycles and detaches everything, refills
     * from the remembered edge (or centred on the selection when animate is true), then applies
     * boundary alignment, bounce and overscroll. onLayout and scrollToChild call it.
     */
    @Override
    void layout(int delta, boolean animate) {

        SbxLog.logVerbose(TAG, "[layout]");

        // The child area is the width between the spinner paddings. animate mode uses it to centre
        // the selected view.
        int childrenLeft = mSpinnerPadding.left;
        int childrenWidth = getRight() - getLeft()
                - mSpinnerPadding.left - mSpinnerPadding.right;

        // Must run before the empty check, so that mItemCount reflects the adapter's current
        // count.
        if (mDataChanged) {
            handleDataChanged();
        }

        // Handle an empty gallery by removing all views.
        if (mItemCount == 0) {
            // An empty adapter clears the children and skips everything below, including the
            // bounce and overscroll updates.
            resetList();
            return;
        }

        // Update to the new selected position.
        if (mNextSelectedPosition >= 0) {
            // Applies any pending selection first, so the rebuilt children get the right selected
            // flag in setUpChild.
            setSelectedPositionInt(mNextSelectedPosition);
        }

        // All views go in recycler while we are in layout
        recycleAllViews();

        // Remember current left edge
        if (mFirstPositionLeftEdge == INVALID_LEFTEDGE) {
            // The first child's left edge is captured before detaching, because getChildAt(0)
            // returns null afterwards. An edge already set by setListState or updateList is kept.
            View firstChildView = getChildAt(0);
            if (firstChildView != null) {
                mFirstPositionLeftEdge = firstChildView.getLeft();
            }
        }
        // Views stay in mRecycler, so makeAndAddView can reattach them by position instead of
        // asking the adapter again.
        detachAllViewsFromParent();

        mRightMost = 0;
        mLeftMost = 0;

        // animate mode starts from the selected item only: it becomes the first position, is
        // placed at edge 0, and is then shifted so its centre sits at the middle of the child
        // area.
        if (animate) {
            // Make selected view and center it, then add views on both sides
            mFirstPosition = mSelectedPosition;
            View sel = makeAndAddView(mSelectedPosition, 0, 0, true);
            sel.offsetLeftAndRight(childrenLeft + childrenWidth / 2
                    - sel.getWidth() / 2);

            // Fills to the right first, then to the left. fillToGalleryLeft lowers mFirstPosition
            // for each view it prepends.
            fillToGalleryRight();
            fillToGalleryLeft();
        } else {
            fillGallery();
        }

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        // Views left in the recycler were not reused and are dropped before the selection is
        // checked.
        checkSelectionChanged();

        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);

        // After an animated rebuild, the selected child is moved so its centre lands at width ×
        // (position + 0.5) / count. The first item is instead aligned to the left padding and the
        // last to the right padding. For example, width 600, 6 items, position 2 gives a target
        // centre of 250.
        if (animate) {
            View cv = getChildAt(mSelectedPosition - mFirstPosition);
            if (cv != null) {
                int xOffset = (int) (getWidth() * (mSelectedPosition + 0.5f) / mItemCount)
                        - getCenterOfView(cv);
                if (mSelectedPosition == 0) {
                    xOffset = getPaddingLeft() - cv.getLeft();
                } else if (mSelectedPosition == mItemCount - 1) {
                    xOffset = getWidth() - getPaddingRight() - cv.getRight();
                }
                trackMotionScroll(xOffset);
            }
        }

        // Left alignment runs before right. adjustBoundaryRight may call adjustBoundaryLeft again
        // after shifting.
        adjustBoundaryLeft();
        adjustBoundaryRight();

        // Adjust scrolling boundaries as needed
        performBounceBack();
        // Recomputed last, so draw() sees the gaps that remain after alignment and bounce
        // scheduling.
        calculateOverscroll();

        awakenScrollBars();
        invalidate();
    }

    private int getCenterOfGallery() {
        // Centre of the content area. For example, width 600 with paddings 20 and 40 gives 540/2 +
        // 20 = 290.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
                + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // mInLayout brackets the layout pass so code inherited from the superclass can tell it is
        // running inside onLayout.
        super.onLayout(changed, l, t, r, b);
        mInLayout = true;
        layout(0, false);
        mInLayout = false;
    }

    public void setMenuSpacingLeft(int mSpacing) {
        // The bounce is scheduled only when item 0 is currently attached. Index 0 - mFirstPosition
        // is its child index, and it is negative when the item is scrolled away. The parameter
        // shadows the field name but assigns the mMenuSpacingLeft field.
        boolean bounceBack = (getChildAt(0 - mFirstPosition) != null);
        mMenuSpacingLeft = mSpacing;
        if (bounceBack) {
            mIsNeedBounceBackLeft = true;
            performBounceBack();
        }
    }

    public void setMenuSpacingRight(int mSpacing) {
        // Same as setMenuSpacingLeft, but checks whether the last item is attached and schedules a
        // right bounce.
        boolean bounceBack = (getChildAt(mItemCount - 1 - mFirstPosition) != null);
        mMenuSpacingRight = mSpacing;
        if (bounceBack) {
            mIsNeedBounceBackRight = true;
            performBounceBack();
        }
    }

    /**
     * If item 0 is attached and its left edge lies right of paddingLeft plus the menu inset, all
     * children shift left by the gap. Children pushed off the left are detached and the right side
     * is refilled. For example, an inset of 10 and a first left of 50 give a shift of -40.
     */
    private void adjustBoundaryLeft() {
        int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;

        View firstChild = getChildAt(0 - mFirstPosition);
        if (firstChild != null) {
            if (firstChild.getLeft() > paddingLeft) {
                int gap = paddingLeft - firstChild.getLeft();
                offsetChildrenLeftAndRight(gap);
                detachOffScreenChildren(true);
                fillToGalleryRight();

                mRecycler.clear();
            }
        }
    }

    private void adjustBoundaryRight() {
        // Two cases. When all items (at most MAX_ITEMS_PER_PAGE) are attached and fit, the first
        // item is aligned to the left inset. Otherwise, a last item that ends before the right
        // inset is pushed to it.
        int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;
        int paddingRight = getRight() - getLeft() - getPaddingRight() - mMenuSpacingRight;

        int spacing = mSpacing;

        int childrenCount = getChildCount();

        int itemCount = mItemCount;
        // When all items are laid out, check whether they fit within the gallery
        if (itemCount <= MAX_ITEMS_PER_PAGE && childrenCount == itemCount) {
            // Sums from paddingLeft the widths plus spacing between children. A null lookup adds
            // nothing. For example, inset 10 with three 100-px items and spacing 10 gives 10 + 100
            // + 10 + 100 + 10 + 100 = 330.
            int totalWidth = paddingLeft;
            for (int i = 0; i < childrenCount; i++) {
                View child = getChildAt(i - mFirstPosition);
                if (child != null) {
                    totalWidth += child.getWidth();
                    if (i < childrenCount - 1) {
                        totalWidth += spacing;
                    }
                }
            }
            // Compared with the inner width (paddingRight - paddingLeft). With 330 against 580,
            // the items fit and the first is moved to paddingLeft. In this case the method returns
            // without the right-edge check below.
            if (totalWidth <= paddingRight - paddingLeft) {
                // All items fit: align the first one to the left edge
                View firstChild = getChildAt(0 - mFirstPosition);
                if (firstChild != null && firstChild.getLeft() != paddingLeft) {
                    offsetChildrenLeftAndRight(paddingLeft - firstChild.getLeft());
                    detachOffScreenChildren(true);
                    fillToGalleryRight();
                    mRecycler.clear();
                }
                return;
            }
        }

        // If the last item is attached and its right edge falls short of the right inset,
        // everything shifts right by the gap. For example, a right edge of 500 and an inset edge
        // of 590 give +90. The left side is refilled, and adjustBoundaryLeft runs again because
        // the shift may push item 0 past the left inset.
        View lastChild = getChildAt(mItemCount - 1 - mFirstPosition);
        if (lastChild != null && lastChild.getRight() < paddingRight) {
            int gap = paddingRight - lastChild.getRight();
            offsetChildrenLeftAndRight(gap);
            detachOffScreenChildren(false);
            fillToGalleryLeft();

            mRecycler.clear();
            adjustBoundaryLeft();
        }
    }

    private void calculateOverscroll() {
        // Uses the same tests as the boundary and bounce code but only records the gap. Both
        // distances are zeroed first and at most one is set, and a left overshoot takes
        // precedence.
        mOverscrollDistanceLeft = 0;
        mOverscrollDistanceRight = 0;

        int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;
        View firstChild = getChildAt(0 - mFirstPosition);
        // A first item right of the left inset yields a left distance equal to that gap.
        if (firstChild != null && firstChild.getLeft() > paddingLeft) {
            int gap = paddingLeft - firstChild.getLeft();
            if (Math.abs(gap) > 0) {
                mOverscrollDistanceLeft = Math.abs(gap);
                mOverscrollDistanceRight = 0;
                return;
            }
        }

        int paddingRight = getRight() - getLeft() - getPaddingRight() - mMenuSpacingRight;
        int spacing = mSpacing;
        int childrenCount = getChildCount();
        int itemCount = mItemCount;
        if (itemCount <= MAX_ITEMS_PER_PAGE && childrenCount == itemCount) {
            int totalWidth = paddingLeft;
            for (int i = 0; i < childrenCount; i++) {
                View child = getChildAt(i - mFirstPosition);
                if (child != null) {
                    totalWidth += child.getWidth();
                    if (i < childrenCount - 1) {
                        totalWidth += spacing;
                    }
                }
            }
            // When everything fits, the right distance is the absolute difference between the last
            // item's right edge and totalWidth, which is where that edge sits when the items are
            // packed from the left inset.
            if (totalWidth <= paddingRight - paddingLeft) {
                View lastChild = getChildAt(mItemCount - 1 - mFirstPosition);
                if (lastChild != null && lastChild.getRight() != totalWidth) {
                    int gap = totalWidth - lastChild.getRight();
                    if (Math.abs(gap) > 0) {
                        mOverscrollDistanceLeft = 0;
                        mOverscrollDistanceRight = Math.abs(gap);
                        return;
                    }
                }
                return;
            }
        }

        // Otherwise the right distance is how far the last item's right edge falls short of the
        // right inset.
        View lastChild = getChildAt(mItemCount - 1 - mFirstPosition);
        if (lastChild != null && lastChild.getRight() < paddingRight) {
            int gap = paddingRight - lastChild.getRight();
            if (Math.abs(gap) > 0) {
                mOverscrollDistanceLeft = 0;
                mOverscrollDistanceRight = Math.abs(gap);
            }
        }
    }

    private void offsetChildrenLeftAndRight(int offset) {
        // Shifts every attached child by the same amount. Positive moves content right.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Detaches children that are off the screen (i.e.: PhotoGalleryView bounds).
     * 
     * @param toLeft Whether to detach children to the left of
     * PhotoGalleryView, or to the right.
     */
    private void detachOffScreenChildren(final boolean toLeft) {
        // Off-screen children are stored in mRecycler under their adapter position before being
        // detached, so a refill can reattach them.
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int start = 0;
        int count = 0;

        // Nothing is detached while a bounce is pending or running. The bounce code looks up the
        // end items through getChildAt and falls back to requestLayout when they are missing.
        if (mIsNeedBounceBackLeft || mIsNeedBounceBackRight || mIsListBounce) {
            return;
        }

        // Only remove views when there are too many items or not all items
        // are laid out
        if (mItemCount > MAX_ITEMS_PER_PAGE || numChildren != mItemCount) {
            // Detaching only happens with more than MAX_ITEMS_PER_PAGE items or when not every
            // item is attached, so a small, fully attached set keeps all its children.
            if (toLeft) {
                // Starting from the leftmost view, figure out whether its
                // right edge is off screen.
                int galleryLeft = getPaddingLeft();
                // Scans from the leftmost child and stops at the first one whose right edge
                // reaches paddingLeft. The detached block therefore always starts at index 0.
                for (int i = 0; i < numChildren; i++) {
                    final View child = getChildAt(i);
                    if (child.getRight() >= galleryLeft) {
                        break;
                    } else {
                        count++;
                        mRecycler.put(firstPosition + i, child);
                    }
                }
            } else {
                // Starting from the rightmost view, figure out whether its
                // left edge is off screen.
                int galleryRight = getRight() - getLeft() - getPaddingRight();
                // Scans from the rightmost child. start ends at the lowest detached index, so the
                // removed block is the contiguous tail. For example, with 6 children where indices
                // 5 and 4 lie past the right edge, start is 4 and count is 2.
                for (int i = numChildren - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if (child.getLeft() <= galleryRight) {
                        break;
                    } else {
                        start = i;
                        count++;
                        mRecycler.put(firstPosition + i, child);
                    }
                }
            }

            detachViewsFromParent(start, count);

            if (toLeft) {
                // Removing children from the left makes the first attached child a later adapter
                // position.
                mFirstPosition += count;
            }
        }
    }

    /**
     * Finishes the current movement when there are children and a selected child.
     */
    final void scrollIntoSlots() {

        // With no children or no attached selected child, there is nothing to finish and no
        // pending selection callback is sent.
        if (getChildCount() == 0 || mSelectedChild == null)
            return;

        onFinishedMovement();
    }

    private void onFinishedMovement() {
        // If callbacks were held back during a fling, the selection is reported now and the
        // suppression is lifted.
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;

            // We haven't been callbacking during the fling, so do it now
            super.selectionChanged();
        }
        invalidate();
    }

    /** No callbacks when list is flinging */
    @Override
    void selectionChanged() {
        // Every internal selection change goes through here. While suppression is on, changes are
        // only recorded and are reported later by onFinishedMovement or
        // mDisableSuppressSelectionChangedRunnable.
        if (!mSuppressSelectionChanged) {
            super.selectionChanged();
        }
    }

    /**
     * Scroll to the next item, if possible.
     */
    boolean moveNext() {
        // Returns false at the last item or when empty. The scroll distance in scrollToChild is
        // computed from mSelectedPosition, which this method does not change.
        if (mItemCount > 0 && mSelectedPosition < mItemCount - 1) {
            scrollToChild(mSelectedPosition + 1);
            return true;
        }
        return false;
    }

    /**
     * Scroll to the previous item, if possible.
     */
    boolean movePrevious() {
        // Returns false at item 0 or when empty.
        if (mItemCount > 0 && mSelectedPosition > 0) {
            scrollToChild(mSelectedPosition - 1);
            return true;
        }
        return false;
    }

    /**
     * Whether or not to callback on any {@link #getOnItemSelectedListener()} while the items are
     * being flinged. If false, only the final selected item will cause the callback. If true, all
     * items between the first and the final will cause callbacks.
     * 
     * @param shouldCallback Whether or not to callback on the listener while the items are being
     *        flinged.
     */
    public void setCallbackDuringFling(boolean shouldCallback) {
        // When false, onFling and onScroll set mSuppressSelectionChanged, so only the final
        // selection is reported.
        mShouldCallbackDuringFling = shouldCallback;
    }

    /**
     * Whether or not to callback when an item that is not selected is clicked.
     * 
     * @param shouldCallback Whether or not to callback on the listener when a item that is not
     *        selected is clicked.
     */
    public void setCallbackOnUnselectedItemClick(boolean shouldCallback) {
        // When false, a tap on an item that is not already selected still changes the selection
        // but posts no item-click callback.
        mShouldCallbackOnUnselectedItemClick = shouldCallback;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Draws the selected child last, so it paints on top of overlapping neighbours. For
        // example, with 5 children and selected index 1, the order is 0, 2, 3, 4, 1. A selection
        // before the first attached child leaves the order unchanged.
        int selectedIndex = mSelectedPosition - mFirstPosition;

        // Just to be safe
        if (selectedIndex < 0)
            return i;

        if (i == childCount - 1) {
            // Draw the selected child last
            return selectedIndex;
        } else if (i >= selectedIndex) {
            // Move the children to the right of the selected child earlier one
            return i + 1;
        } else {
            // Keep the children to the left of the selected child the same
            return i;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right always report handled, even at the ends where nothing moves. Centre and
        // Enter only record that the key went down, then fall through to the superclass.
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (movePrevious()) {
                    playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (moveNext()) {
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mReceivedInvokeKeyDown = true;
                // fallthrough to default handling
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A click fires only if the matching key down was seen here, so an up without its down is
        // swallowed. The selected child is pressed, unpressed after the platform's pressed-state
        // duration, and clicked. The flag is cleared in every case.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                if (mReceivedInvokeKeyDown) {
                    if (mItemCount > 0) {
                        dispatchPress(mSelectedChild);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dispatchUnpress();
                            }
                        }, ViewConfiguration.getPressedStateDuration());
                        int selectedIndex = mSelectedPosition - mFirstPosition;
                        performItemClick(getChildAt(selectedIndex),
                                mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
                    }
                }
                // Clear the flag
                mReceivedInvokeKeyDown = false;
                handled = true;
                break;
            }
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    private void dispatchPress(View child) {
        // A null child (the selection is not attached) is skipped.
        if (child != null) {
            child.setPressed(true);
        }
    }

    final void dispatchUnpress() {
        // Clears pressed on every attached child, not just the one that was pressed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setPressed(false);
        }
    }

    /**
     * Stops any fling, then bounces by the negative gap between item 0 and the left inset if item
     * 0 is attached and too far right. If item 0 is not attached, the position cannot be measured,
     * so a relayout is requested instead.
     */
    final void animateBounceBackLeft() {

        mFlingRunnable.stop(false);
        int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;

        View firstChild = getChildAt(0 - mFirstPosition);

        if (firstChild != null) {
            if (firstChild.getLeft() > paddingLeft) {
                int gap = paddingLeft - firstChild.getLeft();
                if (mBounceRunnable != null) {
                    mBounceRunnable.stop(false);
                    mBounceRunnable.startBounceBack(gap);
                } else {
                    adjustBoundaryLeft();
                }
            }
        } else {
            requestLayout();
        }
    }

    final void animateBounceBackRight() {

        mFlingRunnable.stop(false);
        int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;
        int paddingRight = getRight() - getLeft() - getPaddingRight() - mMenuSpacingRight;

        int dpiPadding = mSpacing;

        int childrenCount = getChildCount();

        int itemCount = mItemCount;

        // Only a small, fully attached set takes the packed-alignment path below.
        boolean wholeItemCount = (itemCount <= MAX_ITEMS_PER_PAGE) && (childrenCount == itemCount);

        if (wholeItemCount) {
            // For example, inset 10 with two 100-px items and spacing 10 gives packedRight = 220.
            int packedRight = paddingLeft;

            for (int i = 0; i < childrenCount; i++) {
                View child = getChildAt(i - mFirstPosition);
                if (child != null) {
                    packedRight += child.getWidth();

                    if (i < childrenCount - 1) {
                        packedRight += dpiPadding;
                    }
                }
            }
            // All items fit: packedRight is where the last item's right edge belongs when the
            // items are packed from paddingLeft, and the bounce moves it there.
            if (packedRight <= (paddingRight - paddingLeft)) {

                // A missing last item forces a relayout. A last item already at packedRight needs
                // no bounce.
                View lastChild = getChildAt((mItemCount - 1) - mFirstPosition);

                if (lastChild != null) {
                    if (lastChild.getRight() != packedRight) {
                        int gap = packedRight - lastChild.getRight();
                        if (mBounceRunnable != null) {
                            mBounceRunnable.stop(false);
                            mBounceRunnable.startBounceBack(gap);
                        } else {
                            adjustBoundaryRight();
                        }
                    }
                } else {
                    requestLayout();
                }
                return;
            }
        }

        // Otherwise bounces right by the shortfall between the last item and the right inset, or
        // relayouts if the last item is not attached.
        View lastChild = getChildAt(mItemCount - 1 - mFirstPosition);

        if (lastChild != null) {
            if (lastChild.getRight() < paddingRight) {
                int gap = paddingRight - lastChild.getRight();
                if (mBounceRunnable != null) {
                    mBounceRunnable.stop(false);
                    mBounceRunnable.startBounceBack(gap);
                } else {
                    adjustBoundaryRight();
                }
            }
        } else {
            requestLayout();
        }
    }

    /**
     * If no direction is pending, it defaults to a right bounce when the last item is attached.
     * Only when the last item is not attached does an attached item 0 pick the left bounce. The
     * bounce is posted only while no scroll, fling, hover or drag is active; otherwise the flags
     * stay set until a later call, such as the one in onUp.
     */
    final void performBounceBack() {
        if (!mIsNeedBounceBackLeft && !mIsNeedBounceBackRight
                && getChildAt(mItemCount - 1 - mFirstPosition) != null) {
            removeCallbacks(mBounceBackLeftRunnable);
            removeCallbacks(mBounceBackRightRunnable);
            mIsNeedBounceBackRight = true;
            mIsNeedBounceBackLeft = false;
        }
        if (!mIsNeedBounceBackLeft && !mIsNeedBounceBackRight
                && getChildAt(0 - mFirstPosition) != null) {
            removeCallbacks(mBounceBackLeftRunnable);
            removeCallbacks(mBounceBackRightRunnable);
            mIsNeedBounceBackLeft = true;
            mIsNeedBounceBackRight = false;
        }
        // Posting stops any fling, clears both flags and resets the overscroll divisor. The posted
        // runnable re-measures the edges when it runs, 10 ms later.
        if (!mIsListScroll && !mIsListFling && !mIsListHover && !mIsListDrag
                && (mIsNeedBounceBackLeft || mIsNeedBounceBackRight)) {
            mFlingRunnable.stop(false);
            if (mIsNeedBounceBackLeft) {
                removeCallbacks(mBounceBackLeftRunnable);
                removeCallbacks(mBounceBackRightRunnable);
                postDelayed(mBounceBackLeftRunnable, 10);
            } else {
                removeCallbacks(mBounceBackLeftRunnable);
                removeCallbacks(mBounceBackRightRunnable);
                postDelayed(mBounceBackRightRunnable, 10);
            }
            mIsNeedBounceBackLeft = false;
            mIsNeedBounceBackRight = false;
            mDecelerateRatio = 1.0f;
        }
    }

    /**
     * Scroll horizontally to bring the next or previous item into view.
     * 
     * @param position Position to move the selection to.
     */
    private boolean scrollToChild(int position) {
        // Jumps without animation.
        return scrollToChild(position, false);
    }

    /**
     * Scroll horizontally to bring the next or previous item into view.
     * 
     * @param position Position to move the selection to.
     * @param useFling Whether to animate the scroll with the fling runnable
     */
    private boolean scrollToChild(int position, boolean useFling) {

        // A target that is not attached cannot be measured, so the strip is rebuilt around the
        // selection by an animated layout instead, and the method reports success.
        mFlingRunnable.stop(false);

        View child = getChildAt(position - mFirstPosition);

        if (child == null) {
            layout(0, true);
            return true;
        }

        // Moves the target's centre to width × (mSelectedPosition + 0.5) / count, or aligns it to
        // the padding at the first and last selection. For example, width 600, 6 items, selection
        // 2 gives a target centre of 250; a child centred at 400 then moves -150.
        int distance = (int) (getWidth() * (mSelectedPosition + 0.5f) / mItemCount)
                - getCenterOfView(child);
        if (mSelectedPosition == 0) {
            distance = getPaddingLeft() - child.getLeft();
        } else if (mSelectedPosition == mItemCount - 1) {
            distance = getWidth() - getPaddingRight() - child.getRight();
        }

        // With useFling, FlingRunnable spreads the distance over mAnimationDuration. Otherwise
        // trackMotionScroll applies it in one step, subject to its edge limits.
        if (useFling) {
            mFlingRunnable.startUsingDistance(distance);
        } else {
            trackMotionScroll(distance);
        }
        return true;
    }

    /**
     * Responsible for fling behavior. Use {@link #startUsingVelocity(int)} to initiate a fling.
     * Each frame of the fling is handled in {@link #run()}. A FlingRunnable will keep re-posting
     * itself until the fling is fully done.
     */
    private class FlingRunnable implements Runnable {

        /**
         * Tracks the decay of a fling scroll
         */
        SmoothOutQuadScroller mScroller;

        /**
         * X value reported by mScroller on the previous fling
         */
        private int mLastFlingX;

        FlingRunnable() {
            // Both the fling and distance modes share this one scroller, whose tension and
            // friction setTension and setFriction forward.
            mScroller = new SmoothOutQuadScroller(getContext());
        }

        /**
         * Removing this runnable before posting it again keeps at most one frame chain running.
         */
        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        /**
         * A zero velocity is ignored. A negative velocity starts x at Integer.MAX_VALUE and a
         * positive one at 0, so x can move its full way inside the 0..MAX_VALUE bounds. Because
         * run() applies mLastFlingX - x, a positive velocity moves content left; onFling passes
         * the negated finger velocity so the content follows the finger.
         */
        public void startUsingVelocity(int initialVelocityX) {
            if (initialVelocityX == 0)
                return;

            startCommon();
            mIsListFling = true;

            int initialX = initialVelocityX < 0 ? Integer.MAX_VALUE : 0;

            mLastFlingX = initialX;

            mScroller.fling(initialX, 0, initialVelocityX, 0, 0, Integer.MAX_VALUE, 0,
                    Integer.MAX_VALUE);

            post(this);
        }

        /**
         * Scrolls x from 0 to -distance, so run()'s mLastFlingX - x adds up to +distance. This
         * mode does not set mIsListFling.
         */
        public void startUsingDistance(int distance) {
            if (distance == 0)
                return;

            startCommon();

            mLastFlingX = 0;
            mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            post(this);
        }

        /**
         * Removes the pending frame before finishing, so no further frame moves the strip.
         */
        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        void endFling(boolean scrollIntoSlots) {
            /*
             * Force the scroller's status to finished (without setting its position to the end)
             */
            mScroller.forceFinished(true);
            // Clearing this lets performBounceBack post a bounce and restores the faster
            // overscroll damping.
            mIsListFling = false;

            if (scrollIntoSlots) {
                scrollIntoSlots();
            }
        }

        @Override
        public void run() {

            // An emptied adapter ends the fling on the next frame.
            if (mItemCount == 0) {
                endFling(true);
                return;
            }

            // Reset each frame. trackMotionScroll's fill helpers set it when they find no
            // children, and that ends the fling after this frame.
            mShouldStopFling = false;

            boolean more = mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();

            // For example, last x 1000 and current 940 give delta 60, clamped to 30. mLastFlingX
            // still advances to 940, so the clamped excess is dropped rather than carried over to
            // the next frame.
            int delta = mLastFlingX - x;

            // Limit the amount of scrolling per frame
            if (Math.abs(delta) > MAX_FLING_STEP) {
                if (delta > 0) {
                    delta = MAX_FLING_STEP;
                } else {
                    delta = -MAX_FLING_STEP;
                }
            }
            trackMotionScroll(delta);

            // Keeps reposting while the scroller has more and nothing requested a stop. At the end
            // it finishes with scrollIntoSlots, which sends any held-back selection callback.
            if (more && !mShouldStopFling) {
                mLastFlingX = x;
                invalidate();
                post(this);
            } else {
                if (mItemCount > 0) {
                    endFling(true);
                }
            }
        }
    }

    /**
     * Edge scrolling during hover. onTouchEvent calls scrollDistance on each qualifying move,
     * restarting the scroller from 0, so scrolling continues as long as the finger stays in an
     * edge zone. A positive distance (right zone) gives a negative per-frame delta, which moves
     * content left and brings later items in.
     */
    class HoverScrollRunnable implements Runnable {

        private SmoothOutLinearScroller mScroller;

        /**
         * X value reported by mScroller on the previous scroll
         */
        private int mLastScrollX;

        private int mDistance;

        HoverScrollRunnable() {
            mScroller = new SmoothOutLinearScroller(getContext());
        }

        private void startCommon() {
            // Remove any pending scrolls
            removeCallbacks(this);
        }

        public int getDistance() {
            return mDistance;
        }

        public void scrollDistance(int distance, int currentX, int currentY) {

            // A zero distance stops any running hover scroll instead of starting one.
            if (distance == 0) {
                stop();
                return;
            }

            startCommon();

            mDistance = distance;
            mLastScrollX = 0;

            mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);

            // Pending highlight changes are dropped so that items passing under the finger do not
            // light up mid-scroll.
            removeCallbacks(mHighlightRunnable);
            removeCallbacks(mUnhighlightRunnable);

            post(this);
        }

        public void stop() {
            removeCallbacks(this);
            endFling();
        }

        private void endFling() {
            // Zeroing the distance lets onTouchEvent and onUp use getDistance() != 0 to tell
            // whether a stop is needed.
            mDistance = 0;

            mScroller.forceFinished(true);
            scrollIntoSlots();
        }

        @Override
        public void run() {

            // A distance of zero means stop was requested between frames.
            if (mItemCount == 0 || mDistance == 0) {
                endFling();
                return;
            }

            mShouldStopFling = false;

            boolean more = mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();

            int delta = mLastScrollX - x;

            // Limit the amount of scrolling per frame
            if (Math.abs(delta) > MAX_HOVER_STEP) {
                // The cap comes from MAX_HOVER_STEP, which the edge zone sets, so a nearer edge
                // moves faster.
                delta = (delta > 0) ? MAX_HOVER_STEP : -MAX_HOVER_STEP;
            }
            trackMotionScroll(delta);

            if (more && !mShouldStopFling) {
                mLastScrollX = x;
                invalidate();
                post(this);
            } else {
                if (mItemCount > 0) {
                    endFling();
                }
            }
        }
    }

    /**
     * Same frame loop as HoverScrollRunnable, but started by runDragScroll and without touching
     * the highlight runnables.
     */
    class DragScrollRunnable implements Runnable {

        private SmoothOutLinearScroller mScroller;

        /**
         * X value reported by mScroller on the previous scroll
         */
        private int mLastScrollX;

        private int mDistance;

        DragScrollRunnable() {
            mScroller = new SmoothOutLinearScroller(getContext());
        }

        private void startCommon() {
            // Remove any pending scrolls
            removeCallbacks(this);
        }

        public int getDistance() {
            return mDistance;
        }

        public void scrollDistance(int distance, int currentX, int currentY) {

            if (distance == 0) {
                stop();
                return;
            }

            startCommon();

            mDistance = distance;
            mLastScrollX = 0;

            // Each call restarts from 0, so repeated runDragScroll calls keep the scroll going.
            mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);

            post(this);
        }

        public void stop() {
            removeCallbacks(this);
            endFling();
        }

        private void endFling() {
            mDistance = 0;

            mScroller.forceFinished(true);
            scrollIntoSlots();
        }

        @Override
        public void run() {

            if (mItemCount == 0 || mDistance == 0) {
                endFling();
                return;
            }

            mShouldStopFling = false;

            boolean more = mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();

            int delta = mLastScrollX - x;

            // Limit the amount of scrolling per frame
            if (Math.abs(delta) > MAX_DRAG_STEP) {
                // MAX_DRAG_STEP is chosen by the edge zone in runDragScroll.
                delta = (delta > 0) ? MAX_DRAG_STEP : -MAX_DRAG_STEP;
            }
            trackMotionScroll(delta);

            if (more && !mShouldStopFling) {
                mLastScrollX = x;
                invalidate();
                post(this);
            } else {
                if (mItemCount > 0) {
                    endFling();
                }
            }
        }
    }

    /**
     * Animates the children back inside the gallery bounds after an overscroll.
     */
    private class BounceRunnable implements Runnable {

        /**
         * Scrolls x from 0 to the bounce distance. Unlike the fling, run() applies x -
         * mLastBounceX, so a positive distance moves content right.
         */
        private SmoothOutLinearScroller mScroller;

        /**
         * X value reported by mScroller on the previous bounce step
         */
        private int mLastBounceX;

        BounceRunnable() {
            mScroller = new SmoothOutLinearScroller(getContext());
        }

        private void startCommon() {
            // Remove any pending bounces
            removeCallbacks(this);
        }

        /**
         * A zero distance ends any bounce in progress. Setting mIsListBounce keeps
         * detachOffScreenChildren from removing the end items and makes onDown ignore taps.
         */
        public void startBounceBack(int distance) {
            if (distance == 0) {
                stop(false);
                return;
            }

            startCommon();
            mIsListBounce = true;

            mLastBounceX = 0;
            mScroller.startScroll(0, 0, distance, 0, mAnimationDuration);
            post(this);
        }

        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endBounce();

            // Callers in the shown code pass false, so the selection is not finalized here.
            if (scrollIntoSlots) {
                scrollIntoSlots();
            }
        }

        public void endBounce() {
            removeCallbacks(this);
            mScroller.forceFinished(true);
            mIsListBounce = false;
        }

        /**
         * Stops when the scroller finishes or when bounceBackScroll ends the bounce after
         * clamping, which clears mIsListBounce.
         */
        @Override
        public void run() {
            if (mItemCount == 0) {
                endBounce();
                return;
            }

            boolean more = mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();

            int delta = x - mLastBounceX;
            mLastBounceX = x;

            bounceBackScroll(delta);

            if (more && mIsListBounce) {
                invalidate();
                post(this);
            } else {
                endBounce();
            }
        }
    }

    /**
     * A cancelled gesture is finished exactly like a lifted finger.
     */
    void onCancel() {
        onUp();
    }

    /**
     * Three cases. During a fling the fling is stopped after a short delay and the touch target is
     * dropped, so this touch cannot click. During a bounce the target is also dropped. Otherwise
     * the item under the finger is recorded and highlighted after TAP_TIMEOUT.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // Stop the list when touched during a fling
        if (mIsListFling) {
            fireStopFling(true);
            mDownTouchPosition = -1;
            mDownTouchView = null;

        } else if (mIsListBounce) {
            mDownTouchPosition = -1;
            mDownTouchView = null;

        } else {
            mDownTouchView = null;
            mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());

            if (mDownTouchPosition >= 0) {
                mDownTouchView = getChildAt(mDownTouchPosition
                        - mFirstPosition);
                dispatchUnpress();
                removeCallbacks(mHighlightRunnable);
                removeCallbacks(mUnhighlightRunnable);
                postDelayed(mHighlightRunnable, TAP_TIMEOUT);
                removeCallbacks(mHoverDownRunnable);
            }
        }
        // Asks the parent at once instead of waiting for onScroll, so the parent cannot take the
        // gesture in between.
        if (mIsDisallowParentInterceptTouchEvent) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Starts the onScroll classification from the down point.
        mIsFirstScroll = true;
        mPrevScrollX = e.getX();
        mPrevScrollY = e.getY();

        // Returning true makes onTouchEvent return true for ACTION_DOWN, which keeps the rest of
        // the gesture coming to this view.
        return true;
    }

    /**
     * With a delay, a touch that turns into a new fling can still cancel the stop through onFling.
     */
    public void fireStopFling(boolean withDelay) {
        removeCallbacks(mFireStopFlingRunnable);
        if (withDelay) {
            postDelayed(mFireStopFlingRunnable, FIRE_STOPFLING_DELAY);
        } else {
            mFlingRunnable.stop(false);
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float velocityX,
            float velocityY) {

        float ratioY = 1.5f;
        int minY = 3;

        // Checking, hovering and dragging gestures never fling.
        if (mIsListCheck || mIsListHover || mIsListDrag) {
            return false;
        }

        removeCallbacks(mFireStopFlingRunnable);

        // Suppression set here is lifted by onFinishedMovement when the fling ends.
        if (!mShouldCallbackDuringFling) {
            // We want to suppress selection changes

            // Remove any future code to set
            // mSuppressSelectionChanged = false
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);

            if (!mSuppressSelectionChanged) {
                mSuppressSelectionChanged = true;
            }
        }

        // Treated as horizontal when a scroll already started, when |vy / (1 + vx)| ≤ 1.5, or when
        // |vy| ≤ 3. For example, vx 1000 and vy 800 give about 0.8, so it is horizontal. vx 100
        // and vy -900 give about 8.9, so it is a vertical swipe up.
        if (mIsListScroll || Math.abs(velocityY / (1 + velocityX)) <= ratioY
                || Math.abs(velocityY) <= minY) {

            int vX = (int) (mVelocityScale * velocityX);
            mFlingRunnable.startUsingVelocity(-vX);
        } else {

            // A vertical fling needs a check listener and a touched item; otherwise nothing
            // happens and the gesture still reports handled.
            if (mOnItemCheckedListener != null && mDownTouchPosition >= 0) {

                // Negative velocity is upward on screen and reports a check; positive reports an
                // uncheck. The confirmation comes later in onUp.
                if (velocityY < 0.0f) {
                    // Swipe up
                    mOnItemCheckedListener.onItemChecked(this, mDownTouchView,
                            mDownTouchPosition, getAdapter().getItemId(mDownTouchPosition));
                    mIsListCheckConfirmedOnUp = true;

                } else if (velocityY > 0.0f) {
                    // Swipe down
                    mOnItemCheckedListener.onItemUnchecked(this, mDownTouchView,
                            mDownTouchPosition, getAdapter().getItemId(mDownTouchPosition));
                    mIsListCheckConfirmedOnUp = false;

                }
                mIsListCheck = true;
            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Long press first offers a context menu. Only if nothing handles it does hover mode
        // begin, and hover mode also requires a hover listener.
        if (mDownTouchPosition >= 0) {
            // Without a handled context menu, the long press starts hovering
            if (!showContextMenuForChild(mDownTouchView)) {
                performHoverDown();
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        float ratioY = 1.5f;

        if (mIsListHover || mIsListDrag) {
            return false;
        }

        removeCallbacks(mHoverDownRunnable);

        // Measured from the anchor point, not from the previous event, so a slow vertical drift
        // adds up until it counts as vertical.
        float deltaX = e2.getX() - mPrevScrollX;
        float deltaY = e2.getY() - mPrevScrollY;

        // Vertical when no horizontal scroll has started and either a check is in progress or |dy
        // / (dx + 1)| > 1.5 with |dy| > 3. For example, dx 2 and dy 30 give 10, so it is vertical.
        // In this branch the content does not move.
        if (!mIsListScroll && (mIsListCheck
                || Math.abs(deltaY / (deltaX + 1)) > ratioY && Math.abs(deltaY) > 3)) {

            if (mIsFirstScroll) {
                removeCallbacks(mHighlightRunnable);
                removeCallbacks(mUnhighlightRunnable);
                // Suppress mDownTouchView highlight
                dispatchUnpress();
            }

            // The anchor follows the finger only on clearly vertical steps, so horizontal movement
            // keeps adding up against the old anchor.
            if (Math.abs(deltaY / (deltaX + 1)) > ratioY && Math.abs(deltaY) > 1) {

                mPrevScrollX = e2.getX();
                mPrevScrollY = e2.getY();

            }
        } else {
            // Horizontal scroll. The down highlight is cancelled once, on the first scroll of the
            // gesture.
            if (mIsFirstScroll) {
                removeCallbacks(mHighlightRunnable);
                removeCallbacks(mUnhighlightRunnable);
                // Suppress mDownTouchView highlight
                dispatchUnpress();
            }

            getParent().requestDisallowInterceptTouchEvent(true);

            // The post happens only on the first scroll, so the suppression cannot be lifted
            // mid-gesture by a later timer.
            if (!mShouldCallbackDuringFling) {
                // We want to suppress selection changes
                if (mIsFirstScroll) {
                    if (!mSuppressSelectionChanged) {
                        mSuppressSelectionChanged = true;
                    }
                    // Re-enable selection changes later
                    postDelayed(mDisableSuppressSelectionChangedRunnable,
                            SCROLL_TO_FLING_UNCERTAINTY_TIMEOUT);
                }
            } else {
                if (mSuppressSelectionChanged) {
                    mSuppressSelectionChanged = false;
                }
            }

            // The touched item follows the finger so a later tap or check refers to what is under
            // it. If the current point hits no item, the original down y is tried, which tolerates
            // vertical drift off the items.
            if (mDownTouchPosition >= 0) {

                mDownTouchView = null;
                mDownTouchPosition = pointToPosition((int) e2.getX(), (int) e2.getY());

                if (mDownTouchPosition < 0) {
                    mDownTouchPosition = pointToPosition((int) e2.getX(), (int) e1.getY());
                }
                if (mDownTouchPosition >= 0) {
                    mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
                }
            }
            mIsListScroll = true;
            // GestureDetector reports distanceX as previous minus current x, so it is negated to
            // move content with the finger. The cast drops fractions before the sign change.
            trackMotionScroll((int) distanceX * -1);

        }
        mIsFirstScroll = false;

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean result = false;

        // A tap that ends any movement mode does not click.
        if (mIsListCheck || mIsListScroll || mIsListFling || mIsListHover || mIsListDrag) {
            return false;
        }

        if (mDownTouchPosition >= 0) {
            removeCallbacks(mHighlightRunnable);
            removeCallbacks(mUnhighlightRunnable);

            if (mDownTouchView != null) {
                mDownTouchView.setPressed(true);
            }

            // The selection changes without triggering a relayout.
            mBlockLayoutRequests = true;
            if (mDownTouchPosition != -1 && mDownTouchPosition != mSelectedPosition) {
                setSelectedPositionInt(mDownTouchPosition);
                setNextSelectedPositionInt(mDownTouchPosition);
                checkSelectionChanged();
            }
            mBlockLayoutRequests = false;

            // The click is posted, and the runnable re-checks mDownTouchPosition when it runs,
            // because an intervening touch may have reset it to -1.
            if (mShouldCallbackOnUnselectedItemClick
                    || mDownTouchPosition == mSelectedPosition) {
                // Item click callback
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDownTouchPosition >= 0) {
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            performItemClick(mDownTouchView, mDownTouchPosition,
                                    mAdapter.getItemId(mDownTouchPosition));
                        }
                    }
                });
                result = true;
            }
            // Only a posted click starts the long highlight. Otherwise onUp clears the press right
            // away.
            if (result) {
                postDelayed(mUnhighlightRunnable, SELECT_HIGHLIGHT_TIMEOUT);
                mIsSelectHighlighting = true;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        int action = event.getAction();

        // Long press is enabled only when a gesture starts while the strip is idle, so a touch
        // that stops a fling or scroll cannot turn into a long press.
        if (mGestureDetector != null && action == MotionEvent.ACTION_DOWN) {
            // Long press is only detected while the list is idle
            if (!mIsListCheck && !mIsListScroll && !mIsListFling && !mIsListHover
                    && !mIsListDrag) {
                mGestureDetector.setIsLongpressEnabled(true);
            } else {
                mGestureDetector.setIsLongpressEnabled(false);
            }
        }

        // The detector sees every event, including hover moves, so its state stays consistent.
        boolean detected = mGestureDetector.onTouchEvent(event);

        if (mIsListHover && action == MotionEvent.ACTION_MOVE) {
            mPrevTouchPosition = mDownTouchPosition;
            mDownTouchPosition = pointToPosition((int) event.getX(), (int) event.getY());

            // Hover feedback fires only when the finger crosses onto another item. Leaving all
            // items clears the press.
            if (mDownTouchPosition != mPrevTouchPosition) {
                if (mDownTouchPosition >= 0) {
                    performHover();
                } else {
                    dispatchUnpress();
                }
            }

            // Scroll faster the closer the touch is to either edge
            int width = getWidth();
            // Edge zones by x: beyond 96% of the width the distance is 40% of the width at step 8,
            // beyond 92% it is 20% at step 4, beyond 88% it is 10% at step 2, and the left 4%, 8%
            // and 12% mirror these with negative distances. For example, width 1000 and x 930 give
            // 200 at step 4. The middle area stops a running hover scroll.
            if (event.getX() > width * 96 / 100) {
                mHoverScrollRunnable.scrollDistance(width * 4 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 8;
            } else if (event.getX() > width * 92 / 100) {
                mHoverScrollRunnable.scrollDistance(width * 2 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 4;
            } else if (event.getX() > width * 88 / 100) {
                mHoverScrollRunnable.scrollDistance(width * 1 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 2;
            } else if (event.getX() < width * 4 / 100) {
                mHoverScrollRunnable.scrollDistance(-width * 4 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 8;
            } else if (event.getX() < width * 8 / 100) {
                mHoverScrollRunnable.scrollDistance(-width * 2 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 4;
            } else if (event.getX() < width * 12 / 100) {
                mHoverScrollRunnable.scrollDistance(-width * 1 / 10, (int) event.getX(),
                        (int) event.getY());
                MAX_HOVER_STEP = 2;
            } else if (mHoverScrollRunnable.getDistance() != 0) {
                mHoverScrollRunnable.stop();
            }
        } else {
            // Up and cancel finish the gesture before long press is enabled again for the next
            // one.
            if (action == MotionEvent.ACTION_UP) {
                onUp();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                onCancel();
            }
            if (mGestureDetector != null
                    && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                mGestureDetector.setIsLongpressEnabled(true);
            }
            // Outside hover moves, the result is whatever the detector's callbacks returned.
            handled = detected;
        }
        return handled;
    }

    /**
     * Uses the same edge zones and step sizes as hover scrolling, with a caller-supplied point. A
     * point outside every zone, or a negative x, stops the drag scroll, and the method then
     * returns false.
     */
    public boolean runDragScroll(int mDownX, int mDownY) {
        mIsListDrag = true;
        int width = getWidth();
        if (mDownX >= 0 && mDownX > width * 96 / 100) {
            mDragScrollRunnable.scrollDistance(width * 4 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 8;

        } else if (mDownX >= 0 && mDownX > width * 92 / 100) {
            mDragScrollRunnable.scrollDistance(width * 2 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 4;

        } else if (mDownX >= 0 && mDownX > width * 88 / 100) {
            mDragScrollRunnable.scrollDistance(width * 1 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 2;
        } else if (mDownX >= 0 && mDownX < width * 4 / 100) {
            mDragScrollRunnable.scrollDistance(-width * 4 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 8;
        } else if (mDownX >= 0 && mDownX < width * 8 / 100) {
            mDragScrollRunnable.scrollDistance(-width * 2 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 4;
        } else if (mDownX >= 0 && mDownX < width * 12 / 100) {
            mDragScrollRunnable.scrollDistance(-width * 1 / 10, mDownX, mDownY);
            MAX_DRAG_STEP = 2;
        } else {
            stopDragScroll();
        }

        return mIsListDrag;
    }

    /**
     * Leaving drag mode lets the next performBounceBack post a bounce.
     */
    public void stopDragScroll() {
        if (mDragScrollRunnable.getDistance() != 0) {
            mDragScrollRunnable.stop();
        }
        mIsListDrag = false;
    }

    /**
     * Finishes a gesture in a fixed order: end hover (selecting the hovered item), confirm any
     * check, clear the scroll flag, snap if no fling is running, then schedule a bounce and clear
     * leftover highlights.
     */
    public void onUp() {
        removeCallbacks(mHoverDownRunnable);

        if (mIsListHover) {

            if (mHoverScrollRunnable.getDistance() != 0) {
                mHoverScrollRunnable.stop();
            }

            if (mOnItemHoverListener != null) {
                mOnItemHoverListener.onItemHoverUp(this, mDownTouchView,
                        mDownTouchPosition, getAdapter().getItemId(
                                mDownTouchPosition));
            }
            // Ending hover selects the hovered item without triggering a relayout.
            mBlockLayoutRequests = true;
            if (mDownTouchPosition != -1 && mDownTouchPosition != mSelectedPosition) {
                setSelectedPositionInt(mDownTouchPosition);
                setNextSelectedPositionInt(mDownTouchPosition);
                checkSelectionChanged();
            }
            mBlockLayoutRequests = false;

            mIsListHover = false;
        }

        // The confirm callback matches the direction of the last vertical fling.
        if (mIsListCheck) {
            if (mIsListCheckConfirmedOnUp) {
                if (mOnItemCheckedListener != null) {

                    mOnItemCheckedListener.onItemCheckConfirmed(this, mDownTouchView,
                            mDownTouchPosition, getAdapter()
                            .getItemId(mDownTouchPosition));

                }
            } else {
                if (mOnItemCheckedListener != null) {

                    mOnItemCheckedListener.onItemUncheckConfirmed(this, mDownTouchView,
                            mDownTouchPosition, getAdapter()
                            .getItemId(mDownTouchPosition));

                }
            }
            mIsListCheckConfirmedOnUp = false;

            mIsListCheck = false;
        }

        // Must be cleared before performBounceBack below, which posts nothing while a scroll is
        // flagged.
        mIsListScroll = false;

        // When a fling continues after the finger lifts, FlingRunnable calls scrollIntoSlots
        // itself at its end.
        if (mFlingRunnable.mScroller.isFinished()) {
            scrollIntoSlots();
        }

        performBounceBack();

        // Clear up pending highlights
        if (!mIsSelectHighlighting) {
            // Skipped after a tap, so the tap's highlight lasts until mUnhighlightRunnable runs.
            removeCallbacks(mHighlightRunnable);
            removeCallbacks(mUnhighlightRunnable);

            dispatchUnpress();
        }

        mIsSelectHighlighting = false;
    }

    @Override
    public int pointToPosition(int x, int y) {
        // One Rect is created lazily and reused for every hit test.
        Rect frame = mTouchFrame;
        if (frame == null) {
            mTouchFrame = new Rect();
            frame = mTouchFrame;
        }

        final int count = getChildCount();
        // Scans in child order, and the first hit wins where widened areas overlap. Invisible
        // children are skipped, and -1 means no item.
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                // The spacing around a child also counts as part of it
                frame.left -= mSpacing;
                // For example, with spacing 10 a child hit area of 100..200 becomes 90..210. A
                // neighbour at 210..310 becomes 200..320, so x 205 maps to the first child.
                frame.right += mSpacing;
                if (frame.contains(x, y)) {
                    return mFirstPosition + i;
                }
            }
        }
        return -1;
    }

    /**
     * Performs a scroll from a touch movement and keeps the gallery filled.
     */
    protected void trackMotionScroll(int deltaX) {

        // With no children there is nothing to move or measure.
        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = mTrackMotionToLeft;

        if (deltaX < 0) {
            toLeft = mTrackMotionToLeft = true;
        } else if (deltaX > 0) {
            toLeft = mTrackMotionToLeft = false;
        }

        // The limit only changes the delta near the ends. Any change means an end item is past its
        // inset.
        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);

        // A clamped move ends the fling and flags a bounce on the exposed side: moving left
        // exposes the right end, so a right bounce is flagged.
        if (limitedDeltaX != deltaX) {
            mFlingRunnable.endFling(false);
            onFinishedMovement();
            removeCallbacks(mBounceBackLeftRunnable);
            removeCallbacks(mBounceBackRightRunnable);
            if (toLeft) {
                mIsNeedBounceBackRight = true;
                mIsNeedBounceBackLeft = false;
            } else {
                mIsNeedBounceBackLeft = true;
                mIsNeedBounceBackRight = false;
            }
        }

        // All children shift first; detaching and filling then correct the attached set for the
        // new positions.
        offsetChildrenLeftAndRight(limitedDeltaX);

        // Hover and drag never overscroll, so bounce flags are cleared and off-screen children are
        // always detached. Otherwise children are kept while a bounce is pending.
        if ((mIsListHover) || (mIsListDrag)) {
            mIsNeedBounceBackLeft = false;
            mIsNeedBounceBackRight = false;
            detachOffScreenChildren(toLeft);
        } else {
            if (!mIsNeedBounceBackLeft && !mIsNeedBounceBackRight) {
                detachOffScreenChildren(toLeft);
            }
        }

        // Moving content left opens space on the right, and moving it right opens space on the
        // left.
        if (toLeft) {
            // Get more item views to the right
            fillToGalleryRight();
        } else {
            // Get more item views to the left
            fillToGalleryLeft();
        }

        // Clear unused views
        mRecycler.clear();

        // Runs after every move, but performBounceBack posts nothing while a scroll, fling, hover
        // or drag is active.
        performBounceBack();
        calculateOverscroll();

        awakenScrollBars();
        invalidate();
    }

    /**
     * Moves the children during a bounce-back animation and keeps the gallery filled.
     */
    protected void bounceBackScroll(int deltaX) {

        // Unlike trackMotionScroll, this detaches nothing, so the end items stay attached for the
        // bounce's own measurements.
        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = mBounceBackToLeft;

        if (deltaX < 0) {
            toLeft = mBounceBackToLeft = true;
        } else if (deltaX > 0) {
            toLeft = mBounceBackToLeft = false;
        }

        // A clamped delta means this step reaches the inset, so the bounce ends here and the
        // selection is finalized.
        int limitedDeltaX = getLimitedBounceBackScrollAmount(toLeft, deltaX);

        if (limitedDeltaX != deltaX) {
            mBounceRunnable.endBounce();
            onFinishedMovement();
        }

        offsetChildrenLeftAndRight(limitedDeltaX);

        if (toLeft) {
            fillToGalleryRight();
        } else {
            fillToGalleryLeft();
        }

        mRecycler.clear();

        // The gap shrinks with each step, and the glow in draw() fades with it.
        calculateOverscroll();

        awakenScrollBars();
        invalidate();
    }

    /**
     * Finds the maximum amount that the PhotoGalleryView can bounce back without leaving an empty
     * space.
     * 
     * @param toLeft Whether the bounce-back is Left or Right (False is Right)
     * @param deltaX The bounce-back estimate
     * @return The maximum amount the PhotoGalleryView can scroll.
     */
    int getLimitedBounceBackScrollAmount(boolean toLeft, int deltaX) {
        // A bounce to the left measures item 0 and a bounce to the right measures the last item.
        // If that item is not attached, the delta passes through unchanged.
        View view = getChildAt((toLeft ? 0 : mItemCount - 1) - mFirstPosition);
        if (view == null) {
            return deltaX;
        }

        int extremeItemPosition = 0;
        int limitedDeltaX = deltaX;
        if (toLeft) {
            extremeItemPosition = getPaddingLeft() + mMenuSpacingLeft;
            // For example, with inset 10, a first left of 40 and deltaX -50, the limit is -30 and
            // max(-30, -50) gives -30, which stops exactly at the inset.
            if (view.getLeft() <= extremeItemPosition) {
                // Already back inside the left edge
                return 0;
            }

            limitedDeltaX = extremeItemPosition - view.getLeft();
        } else {
            extremeItemPosition = getRight() - getLeft() - getPaddingRight()
                    - mMenuSpacingRight;
            // The same check at the right inset; min keeps a rightward step from passing it.
            if (view.getRight() >= extremeItemPosition) {
                // Already back inside the right edge
                return 0;
            }

            limitedDeltaX = extremeItemPosition - view.getRight();
        }

        return (toLeft) ? Math.max(limitedDeltaX, deltaX) : Math.min(
                limitedDeltaX, deltaX);
    }

    /**
     * Finds the maximum amount that the PhotoGalleryView can scroll in the motion requested. This
     * is essentially a boundary limit for the scrolling list
     * 
     * @param toLeft Whether the scrolling is Left or Right (False is Right)
     * @param deltaX The scrolling estimate
     * @return The maximum amount the PhotoGalleryView can scroll.
     */
    int getLimitedMotionScrollAmount(boolean toLeft, int deltaX) {

        // Moving left measures the last item and moving right measures item 0. These are the ends
        // that would pull away from the insets.
        View view = getChildAt((toLeft ? mItemCount - 1 : 0) - mFirstPosition);

        // Without the far item attached no overscroll is possible, so pending bounces and the
        // divisor are reset.
        if (view == null) {
            // Reset the decelerate ratio
            mIsNeedBounceBackLeft = mIsNeedBounceBackRight = false;
            mDecelerateRatio = 1.0f;
            return deltaX;
        }

        int limitedDeltaX = deltaX;
        if (toLeft) {
            int extremeItemPosition = getRight() - getLeft() - getPaddingRight()
                    - mMenuSpacingRight;
            int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;
            // The last item's right edge is already at or inside the right inset, so this move is
            // overscroll.
            if (view.getRight() <= extremeItemPosition) {
                // Overscrolling past the last item
                if ((mIsListHover) || (mIsListDrag)) {
                    return 0;
                } else {
                    // The divisor grows 1.0 per call, or 0.4 during a fling, up to 4, and its
                    // integer part divides the move. For example, outside a fling, -40 becomes
                    // -20, then -13, then -10 once capped. During a fling a divisor of 1.4 still
                    // divides by 1.
                    if (mIsListFling)
                        mDecelerateRatio = Math.min(mDecelerateRatio + 0.4f, 4.0f);
                    else
                        mDecelerateRatio = Math.min(mDecelerateRatio + 1.0f, 4.0f);

                    deltaX /= (int) mDecelerateRatio;
                    // A hard stop keeps the last item's right edge at least 20 px right of the
                    // left inset.
                    if (view.getRight() <= paddingLeft + 20) {
                        deltaX = paddingLeft + 20 - view.getRight();
                    }
                    return deltaX;
                }
            }

            // Not yet overscrolled: hover and drag may move only until the last item meets the
            // right inset. Other moves pass through unchanged.
            if ((mIsListHover) || (mIsListDrag)) {
                limitedDeltaX = extremeItemPosition - view.getRight();
            }
        } else {
            int paddingLeft = getPaddingLeft() + mMenuSpacingLeft;
            int paddingRight = getRight() - getLeft() - getPaddingRight() - mMenuSpacingRight;
            // Item 0's left edge is already at or right of the left inset; the damping above
            // applies in mirror image.
            if (view.getLeft() >= paddingLeft) {
                // Overscrolling past the first item
                if ((mIsListHover) || (mIsListDrag)) {
                    return 0;
                } else {
                    if (mIsListFling)
                        mDecelerateRatio = Math.min(mDecelerateRatio + 0.4f, 4.0f);
                    else
                        mDecelerateRatio = Math.min(mDecelerateRatio + 1.0f, 4.0f);

                    deltaX /= (int) mDecelerateRatio;
                    // Mirror of the hard stop: item 0's left edge stays at least 20 px left of the
                    // right inset.
                    if (view.getLeft() >= paddingRight - 20) {
                        deltaX = paddingRight - 20 - view.getLeft();
                    }
                    return deltaX;
                }
            }

            // Hover and drag moving right stop when item 0 reaches the left inset.
            if ((mIsListHover) || (mIsListDrag)) {
                limitedDeltaX = paddingLeft - view.getLeft();
            }
        }

        return (toLeft) ? Math.max(limitedDeltaX, deltaX) : Math.min(
                limitedDeltaX, deltaX);
    }

    /**
     * Lays out the children from the remembered left edge of the first position up to the right
     * bounds, reusing the views that are still attached.
     */
    private void fillGallery() {
        // Places items left to right from the remembered left edge until the right padding or the
        // last item is reached, reusing children that are already attached.
        int startEdge = 0;
        int galleryRight = getRight() - getLeft() - getPaddingRight();
        int numItems = mItemCount;

        // Clamps the first position into 0..count-1 so the loop starts on a real item.
        if (mFirstPosition >= numItems) {
            mFirstPosition = numItems - 1;
        }
        if (mFirstPosition < 0) {
            mFirstPosition = 0;
        }
        int currentPosition = mFirstPosition;
        int prevStartEdge = -1;

        // After layout has detached everything, getChildAt(0) is null, so with no remembered edge
        // the fill starts at 0. A remembered edge is used once and then forgotten.
        if (mFirstPositionLeftEdge == INVALID_LEFTEDGE) {
            View firstChild = getChildAt(0);
            if (firstChild != null) {
                startEdge = firstChild.getLeft();
            }
        } else {
            startEdge = mFirstPositionLeftEdge;
            mFirstPositionLeftEdge = INVALID_LEFTEDGE;
        }
        SbxLog.logDebug(TAG, "[fillGallery] left edge " + startEdge);

        int nextStartEdge;
        // Besides the right edge and item count, the loop stops when an edge does not advance,
        // which guards against a zero-width step repeating forever.
        for (; startEdge < galleryRight && currentPosition < numItems
                && startEdge != prevStartEdge; prevStartEdge = startEdge, startEdge = nextStartEdge) {
            View child = getChildAt(currentPosition - mFirstPosition);
            if (child != null) {
                if (child.getLeft() != startEdge) {
                    int gap = startEdge - child.getLeft();
                    child.offsetLeftAndRight(gap);
                    nextStartEdge = child.getRight() - child.getLeft() + mSpacing + startEdge;
                    child.offsetLeftAndRight(gap);
                } else {
                    // An attached child already at the edge only advances it by its width plus
                    // spacing.
                    nextStartEdge = child.getRight() - child.getLeft() + mSpacing + startEdge;
                }
                currentPosition++;
            } else {
                // The view is added and the same edge is visited again: startEdge is restored
                // after the loop update, and the new child is then found through getChildAt.
                View view = makeAndAddView(currentPosition, currentPosition - mSelectedPosition,
                        startEdge, true);
                // A null or zero-width view ends the fill with a warning instead of looping.
                if (view == null || view.getRight() - view.getLeft() <= 0) {
                    SbxLog.logWarning(TAG, "[fillGallery] makeAndAddView() error position "
                            + currentPosition + "left edge " + startEdge);
                    return;
                }
                // Visit the same position again now that its view was added
                nextStartEdge = startEdge;
                startEdge = prevStartEdge;
            }
        }
    }

    /**
     * Responsible for filling in the views when the PhotoGalleryView bounds is not filled. Will
     * fill in views from the last child towards the right bounds.
     */
    private void fillToGalleryRight() {
        // Appends views after the last attached child until the right padding is reached or the
        // items run out.
        int itemSpacing = mSpacing;
        int galleryRight = getRight() - getLeft() - getPaddingRight();
        int childCount = getChildCount();
        int numItems = mItemCount;

        // Set up startEdge and currentPosition
        View prevIterationView = getChildAt(childCount - 1);
        int currentPosition;
        int startEdge;

        if (prevIterationView != null) {
            currentPosition = mFirstPosition + childCount;
            startEdge = prevIterationView.getRight() + itemSpacing;
        } else {
            // With no children, the fill restarts at the last item placed at the left padding, and
            // any running fling is told to stop.
            currentPosition = mItemCount - 1;
            mFirstPosition = currentPosition;
            startEdge = getPaddingLeft();
            mShouldStopFling = true;
        }

        while (startEdge < galleryRight && currentPosition < numItems) {
            int currentSelected = currentPosition - mSelectedPosition;

            // Each appended view becomes the anchor for the next edge, so spacing follows the real
            // measured widths.
            prevIterationView = makeAndAddView(currentPosition,
                    currentSelected, startEdge, true);

            startEdge = prevIterationView.getRight() + itemSpacing;
            currentPosition++;
        }
    }

    public void deleteAnimation(Runnable callback) {
        // Animates removal of the items the adapter reports as checked: checked items play the
        // delete animation and take no space, and later items slide left into the freed space.
        // When the last animation ends, the selected and first positions are moved past the
        // removed items and the callback is posted once.
        int galleryRight = getRight() - getLeft() - getPaddingRight();
        int numItems = mItemCount;
        int itemSpacing = mSpacing;
        int currentPosition = mFirstPosition;
        View firstChild = getChildAt(0);
        int startEdge = 0;
        if (firstChild != null) {
            startEdge = firstChild.getLeft();
        }

        mDeleteAnimationCallback = callback;
        mDeleteAnimationCallbackCount = 0;

        // Count the items that remain after deletion
        int totalNews = 0;
        // totalNews counts the items that survive, and it caps the new positions below.
        for (int i = 0; i < numItems; i++) {
            if ((mAdapter != null) && (!mAdapter.isItemChecked(i))) {
                totalNews++;
            }
        }

        // Each checked item before the selection moves the selection back one, clamped to
        // 0..totalNews-1. For example, with 10 items, items 1, 3 and 7 checked and selection 5,
        // two checked items precede it, so the new selection is 3 (totalNews 7).
        mDeleteAnimationNewPos = mSelectedPosition;
        for (int i = 0; (i < numItems) && (i < mSelectedPosition); i++) {
            if (mAdapter != null && mAdapter.isItemChecked(i)
                    && (i < mSelectedPosition)) {
                mDeleteAnimationNewPos--;
                if (mDeleteAnimationNewPos >= totalNews) {
                    mDeleteAnimationNewPos = totalNews - 1;
                }
                if (mDeleteAnimationNewPos < 0)
                    mDeleteAnimationNewPos = 0;
            }
        }

        // The first visible position is shifted back in the same way.
        mDeleteAnimationNewFirstPos = mFirstPosition;
        for (int i = 0; (i < numItems) && (i < mFirstPosition); i++) {
            if (mAdapter != null && mAdapter.isItemChecked(i)
                    && (i < mFirstPosition)) {
                mDeleteAnimationNewFirstPos--;

                if (mDeleteAnimationNewFirstPos >= totalNews) {
                    mDeleteAnimationNewFirstPos = totalNews - 1;
                }
                if (mDeleteAnimationNewFirstPos < 0)
                    mDeleteAnimationNewFirstPos = 0;
            }
        }

        int endEdge = 0;
        int nextStartEdge;
        // Walks the attached items from the first child's left edge, tracking where each survivor
        // should start. The same no-progress guard as in fillGallery applies.
        for (int prevStartEdge = -1; startEdge < galleryRight && currentPosition < numItems
                && startEdge != prevStartEdge; prevStartEdge = startEdge, startEdge = nextStartEdge) {
            int currentSelected = currentPosition - mFirstPosition;
            final View prevIterationView = getChildAt(currentSelected);
            if (prevIterationView != null) {

                // endEdge remembers where a view added for a missing position should go.
                endEdge = prevIterationView.getRight() + itemSpacing;

                // A checked item keeps startEdge unchanged for the next position, so the next
                // survivor slides into its place.
                if (mAdapter != null && mAdapter.isItemChecked(currentPosition)) {
                    // Deleted items do not take up space
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            R.anim.item_delete_down);
                    if (animation != null) {
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Because fill-after is off, the view returns to its place when
                                // the animation ends, so it is hidden instead.
                                prevIterationView.setVisibility(View.INVISIBLE);
                                // The last animation to finish applies the new positions and posts
                                // the callback, then clears it so it fires only once.
                                mDeleteAnimationCallbackCount--;
                                if (mDeleteAnimationCallbackCount <= 0) {
                                    mSelectedPosition = mDeleteAnimationNewPos;
                                    mNextSelectedPosition = mDeleteAnimationNewPos;
                                    mFirstPosition = mDeleteAnimationNewFirstPos;

                                    if (mDeleteAnimationCallback != null) {
                                        post(mDeleteAnimationCallback);
                                        mDeleteAnimationCallback = null;
                                    }
                                }
                            }
                        });
                        animation.setFillAfter(false);
                        mDeleteAnimationCallbackCount++;
                        prevIterationView.startAnimation(animation);
                    }
                    nextStartEdge = startEdge;
                    startEdge = prevStartEdge;
                } else if (prevIterationView.getLeft() != startEdge) {
                    // A survivor whose left edge differs from its target slides by the gap.
                    // Fill-after is off, so the real offset is applied in onAnimationEnd.
                    final int gap = startEdge - prevIterationView.getLeft();
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            0, gap, 0, 0);
                    if (translateAnimation != null) {
                        int duration = 500;
                        translateAnimation.setDuration(duration);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                prevIterationView.offsetLeftAndRight(gap);
                                mDeleteAnimationCallbackCount--;
                                if (mDeleteAnimationCallbackCount <= 0) {
                                    mSelectedPosition = mDeleteAnimationNewPos;
                                    mNextSelectedPosition = mDeleteAnimationNewPos;
                                    mFirstPosition = mDeleteAnimationNewFirstPos;

                                    if (mDeleteAnimationCallback != null) {
                                        post(mDeleteAnimationCallback);
                                        mDeleteAnimationCallback = null;
                                    }
                                }
                            }
                        });
                        translateAnimation.setFillAfter(false);
                        nextStartEdge = prevIterationView.getRight()
                                - prevIterationView.getLeft() + itemSpacing
                                + startEdge;
                        // Counted before starting, so an animation that ends immediately cannot
                        // bring the count to zero early.
                        mDeleteAnimationCallbackCount++;
                        prevIterationView.startAnimation(translateAnimation);
                    } else {
                        nextStartEdge = startEdge;
                        startEdge = prevStartEdge;
                    }
                } else {
                    nextStartEdge = prevIterationView.getRight()
                            - prevIterationView.getLeft() + itemSpacing
                            + startEdge;
                }

                currentPosition++;
            } else {
                // A missing position gets a new view at endEdge and is visited again, now
                // attached. A null or zero-width view ends the walk.
                View view = makeAndAddView(currentPosition,
                        currentPosition - mSelectedPosition, endEdge, true);

                if (view == null || view.getRight() - view.getLeft() <= 0) {
                    break;
                }
                // Visit the same position again now that its view was added
                nextStartEdge = startEdge;
                startEdge = prevStartEdge;
            }
        }

        // If no animation started, the new positions are applied and the callback is posted at
        // once.
        if (mDeleteAnimationCallbackCount <= 0) {
            if (mDeleteAnimationNewPos != mSelectedPosition) {
                mSelectedPosition = mDeleteAnimationNewPos;
                mNextSelectedPosition = mDeleteAnimationNewPos;
            }
            if (mDeleteAnimationNewFirstPos != mFirstPosition) {
                mFirstPosition = mDeleteAnimationNewFirstPos;
            }
            if (mDeleteAnimationCallback != null) {
                post(mDeleteAnimationCallback);
                mDeleteAnimationCallback = null;
            }
        }
    }

    /**
     * Responsible for filling in the views when the PhotoGalleryView bounds is not filled. Will
     * fill in views from the first child towards the left bounds.
     */
    private void fillToGalleryLeft() {

        // Set up item spacing and children padding
        int itemSpacing = mSpacing;
        // Prepends views before the first attached child until the left padding is reached or
        // position 0 is placed.
        int galleryLeft = getPaddingLeft();
        int startEdge;

        View prevIterationView = getChildAt(0);
        int currentPosition;
        // With no children, the fill starts from item 0 placed against the right padding and asks
        // any running fling to stop.
        if (prevIterationView != null) {
            currentPosition = mFirstPosition - 1;
            startEdge = prevIterationView.getLeft() - itemSpacing;
        } else {
            // No children available
            startEdge = getRight() - getLeft() - getPaddingRight();
            mShouldStopFling = true;
            currentPosition = 0;
        }

        while (startEdge > galleryLeft && currentPosition >= 0) {
            int currentRelativePosition = currentPosition - mSelectedPosition;
            // Each prepended view becomes child 0, so mFirstPosition is lowered to its position
            // right away, keeping child indices and positions in step.
            prevIterationView = makeAndAddView(currentPosition,
                    currentRelativePosition, startEdge, false);

            // Remember some things about the gallery
            mFirstPosition = currentPosition;

            startEdge = prevIterationView.getLeft() - itemSpacing;
            currentPosition--;
        }
    }

    /**
     * Obtain a view, either by pulling an existing view from the recycler or by getting a new one
     * from the adapter.
     * 
     * @param position Position in the gallery for the view to obtain
     * @param offset Offset from the selected position
     * @param startEdge The edge to place the child at
     * @param duringRightScroll Whether startEdge is the left edge of the child
     * @return A view that has been added to the gallery
     */
    private View makeAndAddView(int position, int offset, int startEdge,
            boolean duringRightScroll) {
        // Reuses a view detached by position only while the data is unchanged. Otherwise, or on a
        // recycler miss, the adapter creates a new view without a convert view.
        View child;

        if (!mDataChanged) {
            child = mRecycler.get(position);
            if (child != null) {
                // Can reuse an existing view
                int childLeft = child.getLeft();

                // Remember left and right edges of where views have been placed
                mRightMost = Math.max(mRightMost, childLeft
                        + child.getMeasuredWidth());
                // mLeftMost and mRightMost are updated only for reused views, from their old left
                // edge and measured width.
                mLeftMost = Math.min(mLeftMost, childLeft);

                setUpChild(child, offset, startEdge, duringRightScroll);

                return child;
            }
        }

        // Nothing found in the recycler -- ask the adapter for a view
        child = mAdapter.getView(position, null, this);
        // A null view from the adapter is returned as it is, without being added.
        if (child != null) {
            setUpChild(child, offset, startEdge, duringRightScroll);
        }
        return child;
    }

    public void setTension(float tension, float extraTension, float slowDrag) {
        // Only the fling scroller receives the new values; the hover, drag and bounce scrollers
        // keep theirs.
        if (mFlingRunnable == null)
            mFlingRunnable = new FlingRunnable();
        if (mFlingRunnable != null && mFlingRunnable.mScroller != null)
            mFlingRunnable.mScroller.setTension(tension, extraTension, slowDrag);
    }

    public void setFriction(float f) {
        // As with setTension, only the fling scroller is changed.
        if (mFlingRunnable == null)
            mFlingRunnable = new FlingRunnable();
        if (mFlingRunnable != null && mFlingRunnable.mScroller != null)
            mFlingRunnable.mScroller.setFriction(f);
    }

    /**
     * Helper for makeAndAddView to set the position of a view and fill out its layout parameters.
     * 
     * @param child The view to position
     * @param offset Offset from the selected position
     * @param startEdge The edge to place the child at
     * @param duringRightScroll Whether startEdge is the left edge of the child
     */
    private void setUpChild(View child, int offset, int startEdge,
            boolean duringRightScroll) {

        // Respect layout params that are already in the view. Otherwise make some up...
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // The child's own layout params are kept when present. Otherwise WRAP_CONTENT defaults
        // from generateDefaultLayoutParams are used.
        if (lp == null) {
            lp = (LayoutParams) generateDefaultLayoutParams();
        }

        // Index -1 appends for a rightward fill and 0 prepends for a leftward one, keeping child
        // order equal to adapter order.
        addViewInLayout(child, duringRightScroll ? -1 : 0, lp);

        // An offset of 0 means this position is the selected one.
        child.setSelected(offset == 0);

        // Get measure specs
        int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
                mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height);
        // Measures against the stored parent specs minus the spinner padding, so lp.width and
        // lp.height resolve the usual way.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                mSpinnerPadding.left + mSpinnerPadding.right, lp.width);

        // Measure child
        child.measure(childWidthSpec, childHeightSpec);

        // duringLayout is true because only the measured height is known at this point.
        int childTop = calculateTop(child, true);
        int childBottom = childTop + child.getMeasuredHeight();

        int width = child.getMeasuredWidth();
        int childLeft;
        int childRight;
        // A rightward fill places the left edge at startEdge and a leftward fill places the right
        // edge there. For example, width 120 and startEdge 300 give 300..420 or 180..300.
        if (duringRightScroll) {
            childLeft = startEdge;
            childRight = startEdge + width;
        } else {
            childLeft = startEdge - width;
            childRight = startEdge;
        }

        child.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Selects the child that contains the gallery center, or the closest one.
     */
    private void setSelectionToCenterChild() {

        // Keeps the current selection when it covers the content centre. Otherwise it picks the
        // child containing the centre, or the one whose nearer edge is closest. The scan starts
        // from the last child, and the strict comparison keeps the higher index on ties.
        View selView = mSelectedChild;

        if (mSelectedChild == null) {
            return;
        }

        int galleryCenter = getCenterOfGallery();

        // Common case where the current selected position is correct
        if (selView.getLeft() <= galleryCenter
                && selView.getRight() >= galleryCenter) {
            return;
        }

        // For example, with centre 290 and children spanning 0..280 and 300..580, both edges are
        // 10 away, and the later child (300..580) is chosen.
        int closestEdgeDistance = Integer.MAX_VALUE;

        int closestChildIndex = 0;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            selView = getChildAt(i);

            if (selView.getLeft() <= galleryCenter
                    && selView.getRight() >= galleryCenter) {
                closestChildIndex = i;
                break;
            }

            int edgeDistance = Math.min(Math.abs(selView.getLeft()
                    - galleryCenter), Math.abs(selView.getRight()
                            - galleryCenter));
            if (edgeDistance < closestEdgeDistance) {
                closestEdgeDistance = edgeDistance;
                closestChildIndex = i;
            }
        }

        // The new selection is reported only when it differs.
        int newPos = mFirstPosition + closestChildIndex;

        if (newPos != mSelectedPosition) {
            setSelectedPositionInt(newPos);
            setNextSelectedPositionInt(newPos);
            checkSelectionChanged();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        /*
         * The gallery shows focus by focusing the selected item. So, give focus to our selected
         * item instead. We steal keys from our selected item elsewhere.
         */
        if (gainFocus && mSelectedChild != null) {
            // Focus is passed to the selected item so it shows the focused state, while keys still
            // arrive here through dispatchKeyEvent.
            mSelectedChild.requestFocus(direction);
        }

    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    void setSelectedPositionInt(int position) {
        // Every selection change also refreshes mSelectedChild and the children's selected flags.
        super.setSelectedPositionInt(position);

        // Updates any metadata we keep about the selected item.
        updateSelectedItemMetadata();
    }

    /**
     * Also redraws the glow image of the selected view.
     */
    @Override
    protected void checkSelectionChanged() {
        // The glow follows the selection, so the strip is redrawn when a glow image is set.
        super.checkSelectionChanged();

        if (mGlowImage != null) {
            invalidate();
        }
    }

    private void updateSelectedItemMetadata() {

        View oldSelectedChild = mSelectedChild;

        // Clears the selected flag on every attached child first. mSelectedChild becomes null when
        // the selected position is not attached, which makes scrollIntoSlots do nothing.
        dispatchUnselected();

        // Update the reference to the currentSelected child
        View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);

        if (child == null)
            return;

        child.setSelected(true);
    }

    private void dispatchUnselected() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setSelected(false);
        }
    }

    /**
     * Not invalidated here; it shows on the next draw with a selection.
     */
    public void setGlowImage(Drawable glow) {
        mGlowImage = glow;
    }

    public void clearList() {
        // Stops any fling before clearing, so no later frame moves a strip that has been emptied.
        mFlingRunnable.stop(false);
        resetList();

        // Zeroing both counts before checkSelectionChanged reports the now-empty selection.
        mOldItemCount = 0;
        mItemCount = 0;
        checkFocus();

        // Nothing selected
        checkSelectionChanged();

        // The edge is forgotten so the next fill starts at 0.
        mFirstPositionLeftEdge = INVALID_LEFTEDGE;
    }

    public int[] getListState() {
        // Returns {selected, first, left edge}: a pending remembered edge if one is set, otherwise
        // the first child's left, or 0 with no children. setListState takes the same three values.
        int leftEdge;
        if (mFirstPositionLeftEdge == INVALID_LEFTEDGE) {
            View firstChild = getChildAt(0);
            leftEdge = firstChild != null ? firstChild.getLeft() : 0;
        } else {
            leftEdge = mFirstPositionLeftEdge;
        }
        return new int[] {
                mSelectedPosition, mFirstPosition, leftEdge
        };
    }

    public void setListState(int selectedPosition, int firstPosition, int firstPositionLeftEdge) {
        // The first position is clamped to 0..count-1, so an empty list gives 0. For example, with
        // 5 items, 8 becomes 4.
        int position = 0;
        if (firstPosition >= mItemCount) {
            firstPosition = mItemCount - 1;
        }
        mFirstPosition = firstPosition < 0 ? 0 : firstPosition;
        // The edge is only stored here; the next fillGallery applies it. This method requests no
        // layout itself.
        mFirstPositionLeftEdge = firstPositionLeftEdge;
        if (selectedPosition >= mItemCount) {
            selectedPosition = mItemCount - 1;
        }
        // A selection past the end becomes the last item, and a negative or empty-list value
        // becomes 0.
        if (selectedPosition >= 0) {
            position = selectedPosition;
        }
        setSelectedPositionInt(position);
        setNextSelectedPositionInt(position);
        checkSelectionChanged();
    }

    public View getView(int position) {
        // Returns null when the position is not attached.
        return getChildAt(position - mFirstPosition);
    }

    public void syncSelection(int position) {
        // Defaults to scrolling without the fling animation.
        syncSelection(position, true, false);
    }

    public void syncSelection(int position, boolean scroll) {
        syncSelection(position, scroll, false);
    }

    public void syncSelection(int position, boolean scroll, boolean useFling) {
        // Only acts on a non-empty list. The position is clamped into range; for example, with 10
        // items, 12 becomes 9.
        if (mItemCount > 0) {
            if (position >= mItemCount) {
                position = mItemCount - 1;
            }
            if (position < 0) {
                position = 0;
            }
            // A scroll stops any fling first, so two scrolls cannot compete.
            if (scroll || useFling) {
                mFlingRunnable.stop(false);
            }
            // Layout requests are blocked while the selection changes and the scroll runs.
            mBlockLayoutRequests = true;
            if (position != mSelectedPosition) {
                setSelectedPositionInt(position);
                setNextSelectedPositionInt(position);
                checkSelectionChanged();
            }
            if (scroll) {
                scrollToChild(position, useFling);
            }
            mBlockLayoutRequests = false;
        }
    }

    public void updateList() {
        // Re-reads the adapter count and fixes the selection: a shrink that leaves the selection
        // past the end moves it to the last item, and no selection becomes item 0.
        if (mAdapter != null) {
            mOldItemCount = mItemCount;
            mItemCount = mAdapter.getCount();
            checkFocus();
            if (mItemCount > 0) {
                if (mItemCount < mOldItemCount && mSelectedPosition >= mItemCount) {
                    mOldSelectedPosition = -1;
                    mOldSelectedRowId = Long.MIN_VALUE;
                    int lastPosition = mItemCount - 1;
                    setSelectedPositionInt(lastPosition);
                    setNextSelectedPositionInt(lastPosition);
                    checkSelectionChanged();
                }
                if (mSelectedPosition == -1) {
                    setSelectedPositionInt(0);
                    setNextSelectedPositionInt(0);
                    checkSelectionChanged();
                }
                // Each attached view is offered back to the adapter as a convert view. If the
                // adapter returns a different view, the edge is remembered and all children are
                // detached, so the next layout rebuilds from the adapter.
                int firstVisiblePosition = getFirstVisiblePosition();
                int lastVisiblePosition = getLastVisiblePosition();
                for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
                    View child = getChildAt(position - mFirstPosition);
                    // If the adapter replaces a visible view, rebuild all children on layout
                    if (child != null && mAdapter != null
                            && mAdapter.getView(position, child, this) != child) {
                        mRecycler.clear();
                        if (mFirstPositionLeftEdge == INVALID_LEFTEDGE) {
                            View firstChild = getChildAt(0);
                            if (firstChild != null) {
                                mFirstPositionLeftEdge = firstChild.getLeft();
                            }
                        }
                        detachAllViewsFromParent();
                        break;
                    }
                }
            } else {
                checkSelectionChanged();
            }
            // A relayout is requested even when nothing changed, so the new count is applied.
            requestLayout();
        }
    }

    public View updateView(int position, boolean invalidate) {
        // Rebinds one attached item by passing its current view as the convert view, without a
        // relayout. The adapter's result is returned, and it is not attached here if it is a
        // different view.
        mBlockLayoutRequests = true;
        View child = getChildAt(position - mFirstPosition);
        if (child != null) {
            if (mAdapter != null) {
                child = mAdapter.getView(position, child, this);
            }
            if (invalidate && child != null) {
                child.invalidate();
            }
        }
        mBlockLayoutRequests = false;
        return child;
    }

    public void updateOrientation() {
        // The relayout runs 100 ms later rather than at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        }, 100);
    }

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    final void performHover() {
        // Resolves the view under the hovering finger, restarts its highlight delay and notifies
        // the hover listener. onTouchEvent calls this only for a non-negative position.
        mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);

        dispatchUnpress();
        removeCallbacks(mHighlightRunnable);
        removeCallbacks(mUnhighlightRunnable);
        postDelayed(mHighlightRunnable, TAP_TIMEOUT);

        if (mOnItemHoverListener != null) {
            mOnItemHoverListener.onItemHover(this, mDownTouchView,
                    mDownTouchPosition, getAdapter().getItemId(mDownTouchPosition));
        }
    }

    final void performHoverDown() {

        // Needs both a touched item and a hover listener; without a listener a long press that no
        // context menu handles does nothing.
        if (mDownTouchPosition >= 0 && mOnItemHoverListener != null) {

            // Entering hover mode makes onTouchEvent route moves to hover tracking and edge
            // scrolling until onUp.
            mIsListHover = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            if (mDownTouchPosition >= 0) {
                mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
                // Make sure selected highlight is clear and unpressed first
                dispatchUnpress();

                if (mDownTouchView != null) {
                    mDownTouchView.setPressed(true);
                }

                removeCallbacks(mHighlightRunnable);
                removeCallbacks(mUnhighlightRunnable);
                // The item is pressed immediately and pressed again after the long-press timeout.
                postDelayed(mHighlightRunnable, LONGPRESS_TIMEOUT);

                if (mOnItemHoverListener != null)
                    mOnItemHoverListener.onItemHoverDown(this, mDownTouchView,
                            mDownTouchPosition, getAdapter()
                            .getItemId(mDownTouchPosition));
            }
        }
    }

    /**
     * A distinct type so checkLayoutParams accepts only params created by this class. All three
     * constructors just delegate to the platform base.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
