/*
 * Draws a horizontal slider into an offscreen bitmap and maps touches to an integer value, either
 * from zero upward or centred on zero when the range is symmetric. A press is accepted through
 * TouchDownRunnable, at once or after a delay inside scrolling containers. Horizontal movement
 * past the touch slop starts tracking, and trackTouchEvent turns x into a value through
 * setProgress. The value, range, colour and control-point setters and the touch paths repaint the
 * bitmap with drawSeekBar and then invalidate, so onDraw mostly just copies it. The bitmap is
 * created lazily in onDraw and dropped on size change.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.StyleableIds;
import com.fennolor.apps.sbxconsole.Utils;

public class SlideSeekBarView extends View {

    private static final String TAG = "SbxConsole.SlideSeekBarView";

    /**
     * Set by TouchDownRunnable once a press is accepted; while true, drawSeekBar paints a
     * highlight band. The down coordinates go back to -1 when the press ends.
     */
    protected boolean mIsTouchDown = false;
    protected float mTouchDownX = -1;
    protected float mTouchDownY = -1;

    /**
     * Delay before a press inside a scrolling container is accepted; if the parent takes the
     * gesture first, ACTION_CANCEL removes the pending runnable before it runs.
     */
    private static int TAP_TIMEOUT = 60; // in ms

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; ACTION_MOVE and ACTION_UP check
     * it to route events to trackTouchEvent.
     */
    protected boolean mIsDragging = false;

    OnSeekBarChangeListener mOnSeekBarChangeListener = null;

    /**
     * One shared instance, so removeCallbacks can cancel the same object that postDelayed queued.
     */
    protected Runnable mTouchDownRunnable = new TouchDownRunnable(this);

    /**
     * Horizontal movement beyond this many pixels from the down point turns an accepted press into
     * a drag.
     */
    protected int mScaledTouchSlop;

    /**
     * Defaults until onDraw caches the real size; isTouchingSeekBar and trackTouchEvent read these
     * cached values, so before the first onDraw they test against 320 pixels.
     */
    private int mWidth = 320;
    private int mHeight = 320;
    /**
     * Padding, stroke and tick widths start in dp and are converted to pixels in the constructor.
     */
    private float mPadding = 4.0f;
    private float mStrokeWidth = 20.0f;
    private float mLineWidth = 2.0f;
    /**
     * Offscreen bitmap holding the rendered bar, drawn through mCanvas; null until the first
     * onDraw at a positive size.
     */
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mBitmapPaint = null;
    private Paint mPaint = null;

    private NinePatch mBarBg9 = null;
    private Bitmap mCtrlPoint = null;

    /**
     * setProgress keeps mValue within mMinValue..mMaxValue.
     */
    private int mValue = 0;
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mColor = 0xFF00DD00;
    private int mSecondaryColor = 0xFF00DD00;

    /**
     * onTouchDown and onTouchUp bracket an accepted press, the tracking pair brackets a drag or
     * tap, and onProgressChanged is called only from touch tracking, with fromUser true.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(View seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(View seekBar);

        void onStopTrackingTouch(View seekBar);

        void onTouchUp(View seekBar);

        void onTouchDown(View seekBar);
    }

    public SlideSeekBarView(Context context) {
        this(context, null);
    }

    public SlideSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideSeekBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Utils.displayMetrics is shared static state; it is filled from this view's resources if
        // still null, before the dp conversions below.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = this.getResources().getDisplayMetrics();
        }

        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mPadding = Utils.dpToPx(mPadding);
        mStrokeWidth = Utils.dpToPx(mStrokeWidth);
        mLineWidth = Utils.dpToPx(mLineWidth);

        // Index 0 of the styleable array supplies the stroke width in pixels; when the attribute
        // is absent, the converted dp default is kept.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SlideSeekBarView);
        mStrokeWidth = a.getDimensionPixelSize(0, (int) mStrokeWidth);

        a.recycle();

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeWidth);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDither = false;

        // If decoding throws, mCtrlPoint stays null and drawSeekBar leaves out the marker.
        try {
            mCtrlPoint = BitmapFactory.decodeResource(getResources(),
                    R.drawable.zii_sbxc_adjustment_bar_control_point, opts);
        } catch (OutOfMemoryError e) {
            SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops ancestors from intercepting the rest of this gesture, so a drag is not taken over as a
     * scroll or page swipe.
     */
    final void attemptClaimDrag() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Clears only the offscreen bitmap; nothing changes on screen until the next invalidate.
     */
    public void clearScreen() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Repaints the whole bar into mBitmap, and does nothing until onDraw has created it; setters
     * called before layout therefore only update fields, and the first onDraw draws them.
     */
    protected void drawSeekBar() {
        if (mCanvas != null && mBitmap != null) {
            // Clear Screen
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            // Butt caps end the bar exactly at valuePos; this overrides the constructor's round
            // cap on every redraw.
            mPaint.setStrokeCap(Paint.Cap.BUTT);

            int heightValidPxielTotal = mHeight - getPaddingTop() - getPaddingBottom();

            int x1 = getPaddingLeft();
            int y1 = getPaddingTop();
            int x2 = mWidth - getPaddingRight();
            int y2 = mHeight - getPaddingBottom();

            // +Bg
            mPaint.setColor(0x55888888);
            mPaint.setStrokeWidth(heightValidPxielTotal);
            // -Bg

            // +Touch
            if (mIsTouchDown) {
                int strokeWidth = (int) (mStrokeWidth);
                x1 = getPaddingLeft() + (int) (mPadding);
                // The bar's centre line sits half a stroke plus mPadding below the top padding.
                // For example, with paddingTop 0, mPadding 8 and stroke 40, y1 = 28 and the stroke
                // covers 8..48.
                y1 = getPaddingTop() + (strokeWidth / 2) + (int) (mPadding);
                x2 = mWidth - getPaddingRight() - (int) (mPadding);
                y2 = y1;

                mPaint.setColor(0x11C0E9F8);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawLine((int) x1, (int) y1, (int) x2, (int) y2, mPaint);
            }
            // -Touch

            // + When Minimum Value < 0
            if (mMinValue < 0) {

                // +Line
                int strokeWidth = (int) (mStrokeWidth);
                x1 = getPaddingLeft() + (int) (mPadding);
                y1 = getPaddingTop() + (strokeWidth / 2) + (int) (mPadding);
                x2 = mWidth - getPaddingRight() - (int) (mPadding);
                y2 = y1;

                int zeroValuePos = x1 + (x2 - x1) / 2;

                // Calculate the position of value
                float valuePos = zeroValuePos + (float) mValue / (float) (mMaxValue + 0)
                        * (float) (x2 - zeroValuePos);
                if (valuePos < x1) {
                    valuePos = x1;
                } else if (valuePos > x2) {
                    valuePos = x2;
                }

                mPaint.setColor(mColor);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawLine((int) zeroValuePos, (int) y1, (int) valuePos, (int) y2, mPaint);

                // shadow
                strokeWidth = (int) (mStrokeWidth / 4 + 0.5f);
                y1 = getPaddingTop() + (int) mStrokeWidth - strokeWidth + (int) (mPadding);
                y2 = y1 + strokeWidth;

                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mSecondaryColor);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawRect(zeroValuePos, y1, (int) valuePos, y2, mPaint);
                // -Line

                // +Zero Pointer
                strokeWidth = (int) (mStrokeWidth);
                x1 = zeroValuePos;
                y1 = getPaddingTop() + (strokeWidth / 2) + (int) (mPadding);
                x2 = zeroValuePos;
                y2 = y1;

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xFFFFFFFF);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawLine(x1 - (mLineWidth / 2.0f), y1, x2 + (mLineWidth / 2.0f), y2, mPaint);
                // -Zero Pointer

                if (mCtrlPoint != null) {
                    float x = valuePos - (mCtrlPoint.getWidth() / 2);
                    int y = mHeight - getPaddingBottom();
                    mCanvas.drawBitmap(mCtrlPoint, x, y, null);
                }
            }
            // When Minimum Value >= 0
            else {
                // +Line
                int strokeWidth = (int) (mStrokeWidth);
                x1 = getPaddingLeft() + (int) (mPadding);
                y1 = getPaddingTop() + (strokeWidth / 2) + (int) (mPadding);
                x2 = mWidth - getPaddingRight() - (int) (mPadding);
                y2 = y1;

                // Calculate the position of value
                float valuePos = x1 + (float) mValue / (float) (mMaxValue - mMinValue)
                        * (float) (x2 - x1);
                if (valuePos < x1) {
                    valuePos = x1;
                } else if (valuePos > x2) {
                    valuePos = x2;
                }

                mPaint.setColor(mColor);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawLine((int) x1, (int) y1, (int) valuePos, (int) y2, mPaint);

                // shadow
                strokeWidth = (int) (mStrokeWidth / 4 + 0.5f);
                y1 = getPaddingTop() + (int) mStrokeWidth - strokeWidth + (int) (mPadding);
                y2 = y1 + strokeWidth;

                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mSecondaryColor);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawRect(x1, y1, (int) valuePos, y2, mPaint);

                // -Line

                // +Zero Pointer
                strokeWidth = (int) (mStrokeWidth);
                y1 = getPaddingTop() + (strokeWidth / 2) + (int) (mPadding);
                x2 = x1;
                y2 = y1;

                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(0xFFFFFFFF);
                mPaint.setStrokeWidth(strokeWidth);
                mCanvas.drawLine(x1 - (mLineWidth / 2.0f), y1, x2 + (mLineWidth / 2.0f), y2, mPaint);
                // -Zero Pointer

                if (mCtrlPoint != null) {
                    float x = valuePos - (mCtrlPoint.getWidth() / 2);
                    int y = mHeight - getPaddingBottom();
                    mCanvas.drawBitmap(mCtrlPoint, x, y, null);
                }
            }
        }
    }

    /**
     * Walks up the ViewGroup ancestors and returns true if any asks to delay its children's
     * pressed state; onTouchEvent uses this to choose between a delayed and an immediate press.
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
     * Inclusive bounds test in view-local coordinates against the cached size; padding is not
     * excluded, so any touch inside the view counts.
     */
    protected boolean isTouchingSeekBar(float x, float y) {
        if (x >= 0 && x <= mWidth && y >= 0 && y <= mHeight) {
            return true;
        }
        return false;
    }

    /**
     * Builds the bitmap at the current size and renders it once; later frames only copy it, and
     * the setters and touch code repaint mBitmap before invalidating.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            mWidth = getWidth();
            mHeight = getHeight();

            // At zero size, before layout, nothing is drawn and the next onDraw tries again;
            // mWidth is left at 0 in that case.
            if (mWidth <= 0 || mHeight <= 0)
                return;

            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            if (mBitmap != null)
                mCanvas = new Canvas(mBitmap);

            drawSeekBar();
        }

        if (mBitmap != null) {
            canvas.save();
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.restore();
        }
    }

    /**
     * Restores value, range and colour, but not the secondary colour or the control point. It does
     * not redraw, so the restored values appear when drawSeekBar next runs, for example in the
     * onDraw that builds the bitmap.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        SavedState savedState = (SavedState) parcelable;

        super.onRestoreInstanceState(savedState.getSuperState());
        mValue = savedState.value;
        mMinValue = savedState.minValue;
        mMaxValue = savedState.maxValue;
        mColor = savedState.color;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);

        savedState.value = mValue;
        savedState.minValue = mMinValue;
        savedState.maxValue = mMaxValue;
        savedState.color = mColor;

        return savedState;
    }

    /**
     * Dropping the bitmap makes the next onDraw rebuild and redraw it at the new size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);

        SbxLog.logVerbose(TAG, "[onSizeChanged] w = " + width + ", h = " + height);

        mBitmap = null;
        invalidate();
    }

    void onStartTrackingTouch() {
        mIsDragging = true;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    void onStopTrackingTouch() {
        mIsDragging = false;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Always returns true, so this view keeps receiving the rest of each gesture it gets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture first cancels any pending delayed press and ends a press left from
                // an earlier gesture with onTouchUp, keeping onTouchDown and onTouchUp paired.
                removeCallbacks(mTouchDownRunnable);
                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;
                    drawSeekBar();
                    invalidate();

                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onTouchUp(this);
                    }
                }
                if (isTouchingSeekBar(x, y)) {
                    // Inside a scrolling container the press is accepted only after TAP_TIMEOUT;
                    // otherwise TouchDownRunnable runs at once, which sets mIsTouchDown and claims
                    // the drag.
                    if (isInScrollingContainer()) {
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        postDelayed(mTouchDownRunnable, TAP_TIMEOUT);
                    } else {
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        mTouchDownRunnable.run();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    trackTouchEvent(event);
                } else if (mIsTouchDown && Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
                    setPressed(true);
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    attemptClaimDrag();
                }
                break;
            case MotionEvent.ACTION_UP: {
                if (mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else if (isTouchingSeekBar(x, y)) {
                    if (!mIsTouchDown) {
                        mIsTouchDown = true;

                        if (mOnSeekBarChangeListener != null) {
                            mOnSeekBarChangeListener.onTouchDown(this);
                        }
                    }
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                // Any pending delayed press is dropped, and an accepted press is ended with
                // onTouchUp, which removes the highlight.
                removeCallbacks(mTouchDownRunnable);
                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;
                    drawSeekBar();
                    invalidate();

                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onTouchUp(this);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled drag ends without a final trackTouchEvent, so the value stays where
                // the last move left it.
                if (mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                removeCallbacks(mTouchDownRunnable);
                if (mIsTouchDown) {
                    mTouchDownX = -1;
                    mTouchDownY = -1;
                    mIsTouchDown = false;
                    drawSeekBar();
                    invalidate();

                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onTouchUp(this);
                    }
                }
                break;
            }
        }
        return true;
    }

    public void setColor(int color) {
        mColor = color;
        drawSeekBar();
        invalidate();
    }

    /**
     * If decoding throws, the previous control-point image is kept.
     */
    public void setCtrlPointResource(int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inDither = false;

        try {
            mCtrlPoint = BitmapFactory.decodeResource(getResources(), resId, opts);
        } catch (OutOfMemoryError e) {
            SbxLog.logWarning(TAG, "[decodeResource] OutOfMemoryError.");
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawSeekBar();
        invalidate();
    }

    /**
     * symmetricSetting makes the range -max..max, which switches drawSeekBar and trackTouchEvent
     * to the centred layout; otherwise the range is 0..max. mValue is not clamped to the new range
     * here, only its drawn position.
     */
    public void setMaxValue(int maxValue, boolean symmetricSetting) {
        mMaxValue = maxValue;
        mMinValue = (symmetricSetting) ? -mMaxValue : 0;
        drawSeekBar();
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    /**
     * Does not notify the listener, so programmatic changes never come back as onProgressChanged.
     * With range -100..100, setProgress(150) stores 100.
     */
    public void setProgress(int value) {
        mValue = value;

        if (mValue < mMinValue)
            mValue = mMinValue;
        else if (mValue > mMaxValue)
            mValue = mMaxValue;

        drawSeekBar();
        invalidate();
    }

    /**
     * The secondary colour fills the shadow strip along the bar's bottom edge.
     */
    public void setSecondaryColor(int color) {
        mSecondaryColor = color;
        drawSeekBar();
        invalidate();
    }

    /**
     * Reverses drawSeekBar's mapping: touch x becomes a value truncated toward zero, which
     * setProgress then clamps. Symmetric case with x1 = 8, x2 = 312, zero 160 and max 100: x = 236
     * gives 76/152 × 100 = 50, and x = 0 gives -105, clamped to -100. Zero-based case: x = 84
     * gives 76/304 × 100 = 25.
     */
    protected void trackTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        // mWidth is 0 only after onDraw ran at zero width; touches then change nothing.
        if (mWidth > 0) {
            int x1 = getPaddingLeft() + (int) (mPadding);
            int x2 = mWidth - getPaddingRight() - (int) (mPadding);

            int zeroValuePos = x1 + (x2 - x1) / 2;

            if (mMinValue < 0) {
                setProgress((int) (((x - zeroValuePos) / (float) (x2 - zeroValuePos))
                        * (float) (mMaxValue + 0)));
            } else {
                setProgress((int) (((x - x1) / (float) (x2 - x1))
                        * (float) (mMaxValue - mMinValue)));
            }
            drawSeekBar();
            invalidate();

            // The listener receives the clamped value.
            if (mOnSeekBarChangeListener != null) {
                mOnSeekBarChangeListener.onProgressChanged(this, mValue, true);
            }
        }
    }

}
