/*
 * Draws an interactive ten-band equalizer graph and lets the user drag band gains by touch. Band
 * positions in mEQ_X (0 to 9) and gains in mEQ_Y (-9 to 9) are mapped into a padded graph area.
 * The bass and treble values are turned by EqualizerCurve into a per-band curve and mixed with the
 * gains into mEQ_GainBassTreble. plotGraph paints everything into an offscreen bitmap that onDraw
 * creates once the view has a size, and only copies to the screen afterwards. A touch on the curve
 * sets a touch-down state, moving past the slop starts a drag that rewrites the nearest band's
 * gain, and ACTION_UP or ACTION_CANCEL notifies the listener.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.fennolor.apps.sbxconsole.EqualizerCurve;
import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.Utils;

public class EQView extends View {

    /**
     * Called from onTouchEvent on every ACTION_UP and ACTION_CANCEL, even when nothing was
     * dragged, with the view's own band and gain arrays rather than copies.
     */
    public static interface ValueChangedListener {
        public void onEQValueChanged(View view, float[] x, float[] y);
    }

    /**
     * Carries the equalizer arrays and the bass and treble values through instance-state saving;
     * the order of writes in writeToParcel must match the order of reads in the Parcel
     * constructor.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        float[] eq_x;
        float[] eq_y;
        float bass;
        float treble;
        float[] eq_freq;
        float[] eq_basstreble;
        float[] eq_gainbasstreble;

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other scrambles the restored values.
         */
        private SavedState(Parcel in) {
            super(in);
            eq_x = in.createFloatArray();
            eq_y = in.createFloatArray();
            bass = in.readFloat();
            treble = in.readFloat();
            eq_freq = in.createFloatArray();
            eq_basstreble = in.createFloatArray();
            eq_gainbasstreble = in.createFloatArray();
        }

        /**
         * Used when saving; onSaveInstanceState fills the fields after construction.
         */
        SavedState(Parcelable state) {
            super(state);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloatArray(eq_x);
            dest.writeFloatArray(eq_y);
            dest.writeFloat(bass);
            dest.writeFloat(treble);
            dest.writeFloatArray(eq_freq);
            dest.writeFloatArray(eq_basstreble);
            dest.writeFloatArray(eq_gainbasstreble);
        }
    }

    private static final String TAG = "SbxConsole.EQView";
    /**
     * Delay in milliseconds before a touch-down is accepted inside a scrolling container, giving
     * the parent time to claim a scroll first.
     */
    private static int TAP_TIMEOUT = 60;
    
    private HandlerThread mDrawHandlerThread = null;
    public Handler mDrawHandler = null;

    /**
     * Position of the accepted touch-down, used as the origin for the slop test in ACTION_MOVE;
     * reset to -1 when the touch ends.
     */
    protected float mTouchDownX = -1;
    protected float mTouchDownY = -1;
    /**
     * mIsTouchDown is set by mTouchDownRunnable and turns on the tinted background in plotGraph;
     * mIsDragging is set once movement passes the slop and gates trackTouchEvent.
     */
    protected boolean mIsTouchDown = false;
    protected boolean mIsDragging = false;

    /**
     * Placeholder size replaced by the real view size in onDraw when the bitmap is created; every
     * coordinate conversion reads these.
     */
    private int mWidth = 320;
    private int mHeight = 320;
    /**
     * Held in dp here and converted to pixels once in the constructor.
     */
    private float mPaddingLeft = 23;
    private float mPaddingRight = 23;
    private float mPaddingTop = 8;
    private float mPaddingBottom = 36;

    /**
     * Vertical distance around a band's point, in dp until converted, that counts as touching it.
     */
    private float mTouchThreshold = 50;
    
    /**
     * Bands sit at 0 to 9 because the conversions divide by 9, which puts band 9 on the right edge
     * of the graph area; gains are clamped to -9 to 9 while dragging.
     */
    private float[] mEQ_X = new float[] { 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f };
    private float[] mEQ_Y = new float[] { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
    private float mBassValue = 0.0f;
    private float mTrebleValue = 0.0f;
    private float[] mEQ_Freq = new float[] { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
    /**
     * mEQ_BassTreble is filled by EqualizerCurve.computeGains from the bass and treble values;
     * mEQ_GainBassTreble is filled by mixGains from the gains and that curve, and is drawn as the
     * blue line.
     */
    private float[] mEQ_BassTreble = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
    private float[] mEQ_GainBassTreble = new float[] { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
    /**
     * Offscreen target for plotGraph; stays null until the first onDraw with a positive size and
     * is dropped on every size change.
     */
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mBitmapPaint = null;
    private Paint mPaint = null;
    /**
     * mPath1 is the mixed bass/treble curve and mPath2 the user gain curve; both are built in the
     * first drawing pass and stroked again in the second.
     */
    private Path mPath1 = null;
    private Path mPath2 = null;

    private ValueChangedListener mValueChangedListener = null;
    private int mStrokeThickWidth;
    private int mStrokeHalfThickWidth;
    private int mStrokeThinWidth;
    /**
     * Distance in pixels a touch must travel from its down position before it becomes a drag.
     */
    protected int mScaledTouchSlop;

    public EQView(Context context) {
        this(context, null);
    }

    public EQView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Filled here if nothing has set it yet, before any dpToPx call in this constructor.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }
        
        // The field initializers hold dp values, so these conversions must run exactly once per
        // instance.
        mPaddingLeft = Utils.dpToPx(mPaddingLeft);
        mPaddingRight = Utils.dpToPx(mPaddingRight);
        mPaddingTop = Utils.dpToPx(mPaddingTop);
        mPaddingBottom = Utils.dpToPx(mPaddingBottom);
        mTouchThreshold = Utils.dpToPx(mTouchThreshold);

        mStrokeThickWidth = getResources().getDimensionPixelSize(R.dimen.eq_stroke_thick_width);
        // Integer halving rounds down, so an odd width such as 5 gives 2.
        mStrokeHalfThickWidth = mStrokeThickWidth / 2;
        mStrokeThinWidth = getResources().getDimensionPixelSize(R.dimen.eq_stroke_thin_width);

        mPath1 = new Path();
        mPath2 = new Path();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        // Shared by every draw in plotGraph, which resets colour, cap, width and antialiasing
        // before each use.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Join.ROUND);
        mPaint.setStrokeCap(Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeThinWidth);

        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Computes the curve for the initial bass and treble of 0 so mEQ_BassTreble is ready
        // before the first plot.
        generateBassTrebleGraph();
    }

    /**
     * Stops the parent from intercepting later events in this gesture, so a scrolling ancestor
     * does not take over a drag on the curve.
     */
    final void attemptClaimDrag() {
        final ViewParent p = getParent();
        if (p != null) {
            p.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Clears the bitmap to transparent without invalidating; does nothing before the bitmap
     * exists.
     */
    public void clearScreen() {
        if (mCanvas != null) {
            mCanvas.drawColor(0, Mode.CLEAR);
        }
    }

    /**
     * Linear map of a band over the graph width. With 320 px width and 23 px side paddings the
     * graph is 274 px wide: band 0 gives 23, band 4.5 gives 160, and band 9 gives 297.
     */
    protected float convertBandToGraphX(float band) {
        return (((float) mWidth - (float) mPaddingLeft - (float) mPaddingRight) * band / 9.0f) + (float) mPaddingLeft;
    }

    /**
     * Gain 0 sits on the vertical middle, +9 at the top and -9 at the bottom. With 320 px height,
     * top 8 and bottom 36 the graph is 276 px tall and centred at 146: gain 9 gives 8 and gain -9
     * gives 284.
     */
    protected float convertGainToGraphY(float gain) {
        float graphHeight = (float) mHeight - (float) mPaddingBottom - (float) mPaddingTop;
        return ((float) mPaddingTop + graphHeight / 2.0f) - graphHeight / 2.0f * gain / 9.0f;
    }

    /**
     * Inverse of convertBandToGraphX; the result is not clamped, so positions in the padding give
     * values below 0 or above 9.
     */
    protected float convertGraphXToBand(float x) {
        float graphWidth = (float) mWidth - (float) mPaddingLeft - (float) mPaddingRight;
        return (x - (float) mPaddingLeft) * 9.0f / graphWidth;
    }

    /**
     * Inverse of convertGainToGraphY and also unclamped. With the heights above, y 146 gives 0, y
     * 77 gives 4.5 and y 0 gives about 9.52.
     */
    protected float convertGraphYToGain(float y) {
        float graphHeight = (float) mHeight - (float) mPaddingBottom - (float) mPaddingTop;
        return ((float) mPaddingTop + graphHeight / 2.0f - y) * 9.0f / (graphHeight / 2.0f);
    }

    /**
     * Resizes the curve buffer to the gain count because gains set or restored from outside may
     * have another length. The int casts truncate, so a bass of 2.7 is computed as 2.
     */
    protected void generateBassTrebleGraph() {
        if (mEQ_BassTreble.length != mEQ_Y.length) {
            mEQ_BassTreble = new float[mEQ_Y.length];
        }

        EqualizerCurve.computeGains((int) mBassValue, (int) mTrebleValue, mEQ_BassTreble);
    }

    /**
     * Mixes whatever mEQ_BassTreble currently holds, so it must follow generateBassTrebleGraph to
     * reflect new bass or treble values.
     */
    protected void generateGainBassTrebleGraph() {
        if (mEQ_GainBassTreble.length != mEQ_Y.length) {
            mEQ_GainBassTreble = new float[mEQ_Y.length];
        }
        
        EqualizerCurve.mixGains(mEQ_Y, mEQ_BassTreble, mEQ_GainBassTreble);
    }

    public float getBassValue() {
        return mBassValue;
    }

    /**
     * These getters return the view's internal arrays, so a caller's writes change what the next
     * plot draws.
     */
    public float[] getEQBands() {
        return mEQ_X;
    }

    public float[] getEQGainBassTreble() {
        return mEQ_GainBassTreble;
    }

    public float[] getEQGains() {
        return mEQ_Y;
    }

    /**
     * Each band owns the horizontal span from the midpoint with its left neighbour to the midpoint
     * with its right one, and the outer bands reach halfway into the side padding. With the 274 px
     * example band 1 sits at about 53.4 and owns roughly 38.2 to 68.7; the first band's span
     * starts at 11.5. Returns -1 when x lies in no span.
     */
    protected int getNearestEQ_X(float x) {
        int index = 0;
        
        for (index = 0; index < mEQ_X.length; index++) {
            int iLeft = Math.max(index - 1, 0);
            int iRight = Math.min(index + 1, mEQ_X.length - 1);
            float xLeft = convertBandToGraphX(mEQ_X[iLeft]);
            float xCurrent = convertBandToGraphX(mEQ_X[index]);
            float xRight = convertBandToGraphX(mEQ_X[iRight]);

            if (index == 0) {
                xLeft -= (float) mPaddingLeft;
            }

            if (index == mEQ_X.length - 1) {
                xRight += (float) mPaddingRight;
            }

            if (x >= (xLeft + xCurrent) / 2.0f &&
                x < (xCurrent + xRight) / 2.0f) {
            	return index;
            }
        }
        
        return -1;
    }

    public float getTrebleValue() {
        return mTrebleValue;
    }

    /**
     * Walks up the parent chain and reports true if any ViewGroup ancestor delays its children's
     * pressed state.
     */
    @Override
    public boolean isInScrollingContainer() {
        ViewParent p = getParent();
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }

    /**
     * Inside a band's horizontal span, a touch hits when it lies within mTouchThreshold of the
     * band's point vertically, or inside the box between the point and the midpoint toward the
     * neighbour on that side, which covers sloping curve segments. For the first band any height
     * inside the graph area counts.
     */
    protected boolean isTouchingEQ(float touchX, float touchY) {
        for (int index = 0; index < mEQ_X.length; index++) {
            int iLeft = Math.max(index - 1, 0);
            int iRight = Math.min(index + 1, mEQ_X.length - 1);
            float xLeft = convertBandToGraphX(mEQ_X[iLeft]);
            float yLeft = convertGainToGraphY(mEQ_Y[iLeft]);
            float xCurrent = convertBandToGraphX(mEQ_X[index]);
            float yCurrent = convertGainToGraphY(mEQ_Y[index]);
            float xRight = convertBandToGraphX(mEQ_X[iRight]);
            float yRight = convertGainToGraphY(mEQ_Y[iRight]);

            if (index == 0) {
                xLeft -= (float) mPaddingLeft;
            }

            if (index == mEQ_X.length - 1) {
                xRight += (float) mPaddingRight;
            }

            if (touchX >= (xCurrent + xLeft) / 2.0f &&
                touchX < (xCurrent + xRight) / 2.0f) {
                if (touchY >= yCurrent - mTouchThreshold && touchY < yCurrent + mTouchThreshold) {
                    return true;
                }

                // The two checks cover the right neighbour lying below and above the current point
                // on screen.
                if (touchX >= xCurrent && touchX <= (xRight + xCurrent) / 2.0f) {
                    if (touchY >= yCurrent && touchY <= (yRight + yCurrent) / 2.0f) {
                        return true;
                    }
                    else if (touchY >= (yRight + yCurrent) / 2.0f && touchY <= yCurrent) {
                        return true;
                    }
                }

                // The same two cases toward the left neighbour.
                if (touchX >= (xLeft + xCurrent) / 2.0f && touchX <= xCurrent) {
                    if (touchY >= (yLeft + yCurrent) / 2.0f && touchY <= yCurrent) {
                        return true;
                    }
                    else if (touchY >= yCurrent && touchY <= (yLeft + yCurrent) / 2.0f) {
                        return true;
                    }
                }

                if (index == 0 && touchY >= mPaddingTop && touchY <= mHeight - mPaddingBottom) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The bitmap is made here rather than in the constructor because the real size is only known
     * after layout; later frames only copy the already plotted bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap == null) {
            mWidth = getWidth();
            mHeight = getHeight();
            
            // Before layout the size can be 0, and Bitmap.createBitmap rejects a zero dimension,
            // so drawing is skipped until a real size arrives.
            if (mWidth <= 0 || mHeight <= 0) {
                return;
            }

            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            if (mBitmap != null) {
                mCanvas = new Canvas(mBitmap);
            }
            
            plotGraph();
        }

        if (mBitmap != null) {
            canvas.save();
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.restore();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState; the arrays are taken as they are,
        // and the graph is replotted only when a later plotGraph runs, for example when onDraw
        // creates a new bitmap.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        mEQ_X = ss.eq_x;
        mEQ_Y = ss.eq_y;
        mBassValue = ss.bass;
        mTrebleValue = ss.treble;
        mEQ_Freq = ss.eq_freq;
        mEQ_BassTreble = ss.eq_basstreble;
        mEQ_GainBassTreble = ss.eq_gainbasstreble;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Stores references to the live arrays rather than copies.
        SavedState ss = new SavedState(superState);
        ss.eq_x = mEQ_X;
        ss.eq_y = mEQ_Y;
        ss.bass = mBassValue;
        ss.treble = mTrebleValue;
        ss.eq_freq = mEQ_Freq;
        ss.eq_basstreble = mEQ_BassTreble;
        ss.eq_gainbasstreble = mEQ_GainBassTreble;

        return ss;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SbxLog.logVerbose(TAG, "[onSizeChanged] w = " + w + ", h = " + h);
        // Dropping the bitmap makes the next onDraw recreate it at the new size and replot;
        // invalidate requests that draw.
        mBitmap = null;

        invalidate();
    }

    /**
     * mIsDragging decides whether ACTION_MOVE and ACTION_UP pass events to trackTouchEvent.
     */
    void onStartTrackingTouch() {
        mIsDragging = true;
    }

    void onStopTrackingTouch() {
        mIsDragging = false;
    }

    /**
     * Always returns true so this view keeps receiving the rest of every gesture that starts on
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Cancels a delayed touch-down still pending from an earlier gesture.
                removeCallbacks(mTouchDownRunnable);

                // Clears a highlight left over from an earlier touch before judging the new one.
                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;

                    plotGraph();
                    invalidate();
                }

                // Touches away from the curve leave mIsTouchDown false, so later moves in that
                // gesture never start a drag.
                if (isTouchingEQ(x, y)) {
                    if (isInScrollingContainer()) {
                        // Defer touch mode until we know if the user tapped or
                        // scrolled
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();

                        postDelayed(mTouchDownRunnable, TAP_TIMEOUT);
                    }
                    else {
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();

                        // Run directly rather than posted, so the highlight and the drag claim
                        // happen at once outside a scroller.
                        mTouchDownRunnable.run();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mIsDragging) {
                    // Update the dragged band to follow the motion event
                    trackTouchEvent(event);
                }
                else if (mIsTouchDown) {
                    // Start dragging once the touch moves past the slop
                    final float xDiff = Math.abs(x - mTouchDownX);
                    final float yDiff = Math.abs(y - mTouchDownY);

                    // Both the slop and a fresh hit test must pass; with a slop of 8 px a move of
                    // 9 px from the down point on the curve starts the drag, and that same event
                    // already moves the band.
                    if ((xDiff > mScaledTouchSlop || yDiff > mScaledTouchSlop) && isTouchingEQ(x, y)) {
                        setPressed(true);
                        onStartTrackingTouch();
                        trackTouchEvent(event);
                        attemptClaimDrag();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                }

                // Fires on every ACTION_UP, including taps off the curve and gestures that changed
                // nothing.
                if (mValueChangedListener != null) {
                    mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y);
                }

                // A tap shorter than TAP_TIMEOUT inside a scroller removes the pending runnable,
                // so its highlight never appears.
                removeCallbacks(mTouchDownRunnable);

                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;

                    plotGraph();
                    invalidate();
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Unlike ACTION_UP, no final trackTouchEvent is made, so the gain stays where the
                // last move left it.
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }

                if (mValueChangedListener != null) {
                    mValueChangedListener.onEQValueChanged(this, mEQ_X, mEQ_Y);
                }

                removeCallbacks(mTouchDownRunnable);

                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;

                    plotGraph();
                    invalidate();
                }
                break;
            }

            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Regenerates the mixed gains first, so mEQ_GainBassTreble is current even when there is no
     * bitmap yet. Drawing uses two passes: curves stroked without antialiasing in exact colours so
     * the fill scan can find them by pixel value, then orange fill lines, then the same paths
     * stroked again with antialiasing on top.
     */
    protected void plotGraph() {

                    generateGainBassTrebleGraph();

                    if (mCanvas != null && mBitmap != null) {
                        // Draw background color
                        mCanvas.drawColor(0, Mode.CLEAR);

                        if (mIsTouchDown) {
                            // Translucent tint shown while a touch-down is active.
                            mCanvas.drawColor(0x33C0E9F8);
                        }

                        // Draw axes
                        {
                            float graphWidth = (float) mWidth - (float) mPaddingLeft - (float) mPaddingRight;
                            float graphHeight = (float) mHeight - (float) mPaddingBottom - (float) mPaddingTop;

                            mPaint.setAntiAlias(false);
                            mPaint.setColor(0xFFBBBBBB);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeJoin(Join.ROUND);
                            mPaint.setStrokeCap(Cap.BUTT);
                            mPaint.setStrokeWidth(0);

                            // Zero-gain line across the middle and the left vertical axis; a
                            // stroke width of 0 draws a one-pixel hairline.
                            mCanvas.drawLine(mPaddingLeft, mPaddingTop + graphHeight / 2.0f, mWidth - mPaddingRight,
                                    graphHeight / 2.0f + mPaddingTop, mPaint);

                            mCanvas.drawLine(mPaddingLeft, mHeight - mPaddingBottom, mPaddingLeft, mPaddingTop,
                                    mPaint);
                        }

                        // Draw bass & treble characteristic
                        if (mBassValue != 0.0f || mTrebleValue != 0.0f) {
                            // Each point is a quadratic control point and each segment ends at the
                            // midpoint to the next point, giving a smooth curve through the
                            // midpoints; the clamped last index makes the final segment end
                            // exactly on the last point.
                            mPath1.reset();
                            mPath1.moveTo(convertBandToGraphX(mEQ_X[0]), convertGainToGraphY(mEQ_GainBassTreble[0]));
                            for (int index = 0; index < mEQ_X.length; index++) {
                                int iRight = Math.min(index + 1, mEQ_X.length - 1);
                                float xCurrent = convertBandToGraphX(mEQ_X[index]);
                                float yCurrent = convertGainToGraphY(mEQ_GainBassTreble[index]);
                                float xRight = convertBandToGraphX(mEQ_X[iRight]);
                                float yRight = convertGainToGraphY(mEQ_GainBassTreble[iRight]);

                                mPath1.quadTo(xCurrent, yCurrent, (xRight + xCurrent) / 2.0f,
                                        (yRight + yCurrent) / 2.0f);
                            }
                            // Antialiasing is off so the stroke's pixels are exactly 0xFF0000FF,
                            // the value the fill scan compares against.
                            mPaint.setAntiAlias(false);
                            mPaint.setColor(0xFF0000FF);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeJoin(Join.ROUND);
                            mPaint.setStrokeCap(Cap.ROUND);
                            mPaint.setStrokeWidth(mStrokeThinWidth);
                            mCanvas.drawPath(mPath1, mPaint);
                        }

                        // Draw curves
                        {
                            mPath2.reset();
                            mPath2.moveTo(convertBandToGraphX(mEQ_X[0]), convertGainToGraphY(mEQ_Y[0]));
                            for (int index = 0; index < mEQ_X.length; index++) {
                                int iRight = Math.min(index + 1, mEQ_X.length - 1);
                                float xCurrent = convertBandToGraphX(mEQ_X[index]);
                                float yCurrent = convertGainToGraphY(mEQ_Y[index]);
                                float xRight = convertBandToGraphX(mEQ_X[iRight]);
                                float yRight = convertGainToGraphY(mEQ_Y[iRight]);

                                mPath2.quadTo(xCurrent, yCurrent, (xRight + xCurrent) / 2.0f,
                                        (yRight + yCurrent) / 2.0f);
                            }
                            mPaint.setAntiAlias(false);
                            mPaint.setColor(0xFF00FF00);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeJoin(Join.ROUND);
                            mPaint.setStrokeCap(Cap.ROUND);
                            mPaint.setStrokeWidth(mStrokeThinWidth);
                            mCanvas.drawPath(mPath2, mPaint);
                        }

                        // Step and stroke width of the fill lines, one dp truncated to whole
                        // pixels, so 1.5 px becomes 1.
                        int fillLineIncX = (int) Utils.dpToPx(1);
                        mPaint.setAntiAlias(false);
                        mPaint.setColor(0xFFFF8000);
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeCap(Cap.BUTT);
                        mPaint.setStrokeWidth(fillLineIncX);

                        // Fill the area between the two curves with vertical lines,
                        // stopping where the curves meet
                        if (mBassValue != 0.0f) {
                            for (int x = (int) mPaddingLeft; x < (int) (mWidth - mPaddingRight); x += fillLineIncX) {
                                int topY = -1;
                                int bottomY = -1;

                                for (int y = 0; y < mHeight; y += fillLineIncX) {
                                    int pixel = mBitmap.getPixel(x, y);

                                    if (pixel == 0xFF0000FF) {
                                        topY = y;
                                    }
                                    else if (pixel == 0xFF00FF00) {
                                        bottomY = y;
                                    }

                                    if (topY >= 0 && bottomY >= 0) {
                                        if (topY > bottomY) {
                                            int t = topY;
                                            topY = bottomY;
                                            bottomY = t;
                                        }

                                        mCanvas.drawLine(x, topY, x, bottomY, mPaint);
                                        break;
                                    }
                                }

                                if (topY >= 0 && bottomY >= 0) {
                                    if (Math.abs(bottomY - topY) <= fillLineIncX * 2) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Same fill for treble, walking columns leftward from the right edge of
                        // the graph area.
                        if (mTrebleValue != 0.0f) {
                            for (int x = (int) (mWidth - mPaddingRight); x > (int) (mPaddingLeft); x -= fillLineIncX) {
                                int topY = -1;
                                int bottomY = -1;

                                for (int y = 0; y < mHeight; y += fillLineIncX) {
                                    int pixel = mBitmap.getPixel(x, y);

                                    if (pixel == 0xFF0000FF) {
                                        topY = y;
                                    }
                                    else if (pixel == 0xFF00FF00) {
                                        bottomY = y;
                                    }

                                    if (topY >= 0 && bottomY >= 0) {
                                        if (topY > bottomY) {
                                            int t = topY;
                                            topY = bottomY;
                                            bottomY = t;
                                        }

                                        mCanvas.drawLine(x, topY, x, bottomY, mPaint);
                                        break;
                                    }
                                }

                                if (topY >= 0 && bottomY >= 0) {
                                    if (Math.abs(bottomY - topY) <= fillLineIncX * 2) {
                                        break;
                                    }
                                }
                            }
                        }

                        // Draw bass & treble characteristic
                        if (mBassValue != 0.0f || mTrebleValue != 0.0f) {
                            mPaint.setAntiAlias(true);
                            mPaint.setColor(0xFF0000FF);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeJoin(Join.ROUND);
                            mPaint.setStrokeCap(Cap.ROUND);
                            mPaint.setStrokeWidth(mStrokeThinWidth);
                            mCanvas.drawPath(mPath1, mPaint);
                        }

                        // Draw curves
                        {
                            mPaint.setAntiAlias(true);
                            mPaint.setColor(0xFF00FF00);
                            mPaint.setStyle(Paint.Style.STROKE);
                            mPaint.setStrokeJoin(Join.ROUND);
                            mPaint.setStrokeCap(Cap.ROUND);
                            mPaint.setStrokeWidth(mStrokeThinWidth);
                            mCanvas.drawPath(mPath2, mPaint);
                        }
                    }
    }

    /**
     * Recomputes the bass/treble curve at once; with redraw false the bitmap keeps its old picture
     * until some later plotGraph.
     */
    public void setBassValue(float bassValue, boolean redraw) {
        mBassValue = bassValue;
        generateBassTrebleGraph();
        if (redraw) {
            plotGraph();
            invalidate();
        }
    }

    /**
     * Cloned so later writes to the caller's array do not reach the view.
     */
    public void setEQBands(float[] eq_x, boolean redraw) {
        mEQ_X = eq_x.clone();
        if (redraw) {
            plotGraph();
            invalidate();
        }
    }

    /**
     * Cloned like the bands; a new length is matched by the buffer resizing in the generate
     * methods.
     */
    public void setEQGains(float[] eq_y, boolean redraw) {
        mEQ_Y = eq_y.clone();
        if (redraw) {
            plotGraph();
            invalidate();
        }
    }

    public void setTrebleValue(float trebleValue, boolean redraw) {
        mTrebleValue = trebleValue;
        generateBassTrebleGraph();
        if (redraw) {
            plotGraph();
            invalidate();
        }
    }

    public void setValueChangedListener(ValueChangedListener listener) {
        mValueChangedListener = listener;
    }

    /**
     * Marks the touch-down, claims the drag from the parent and repaints with the highlight;
     * posted with TAP_TIMEOUT inside a scroller, otherwise run directly.
     */
    protected Runnable mTouchDownRunnable = new Runnable() {
        public void run() {
            mIsTouchDown = true;
            attemptClaimDrag();
            plotGraph();
            invalidate();
        }
    };

    /**
     * Chooses the band by horizontal position alone and sets its gain from the vertical position,
     * clamped to -9 to 9. With the 320 px example, y 77 gives 4.5 and y 0 gives about 9.52, stored
     * as 9. The write goes into mEQ_Y in place, the array the listener and getEQGains hand out;
     * touches outside every band span change nothing.
     */
    protected void trackTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int selectedX = getNearestEQ_X(x);
        
        if (selectedX >= 0 && selectedX < mEQ_X.length) {
            mEQ_Y[selectedX] = convertGraphYToGain(y);
            
            if (mEQ_Y[selectedX] > 9.0f) {
                mEQ_Y[selectedX] = 9.0f;
            }
            
            if (mEQ_Y[selectedX] < -9.0f) {
                mEQ_Y[selectedX] = -9.0f;
            }
            
            plotGraph();
            invalidate();
        }
    }
}
