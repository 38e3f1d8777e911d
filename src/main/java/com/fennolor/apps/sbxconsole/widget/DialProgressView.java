/*
 * Draws a circular progress dial into an offscreen bitmap and copies that bitmap onto the view
 * canvas in onDraw. The bitmap and its canvas are created on the first onDraw where the view has a
 * positive size. At that point drawDial renders a faint full ring, a small centre square and a
 * coloured arc whose sweep is the stored degree. setDialValue stores a new degree and colour,
 * redraws the bitmap and invalidates; before the bitmap exists that redraw does nothing, and the
 * stored values are painted once it is created. Degree and colour are kept across configuration
 * changes through SavedState.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.fennolor.apps.sbxconsole.Utils;

public class DialProgressView extends View {
    private static final String TAG = "SbxConsole." + DialProgressView.class.getSimpleName();

    /**
     * Replaced by the view's actual size when onDraw creates the bitmap.
     */
    private int mWidth = 320;
    private int mHeight = 320;

    /**
     * Given in dp here and converted to pixels once in the constructor, as are the two stroke
     * widths.
     */
    private float mPadding = 8.f;

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mBitmapPaint = null;
    private Paint mPaint = null;

    private float mStrokeThickWidth = 3.f;
    private float mStrokeThinWidth = 2.f;

    /**
     * Sweep of the progress arc in degrees, measured clockwise from the top of the ring.
     */
    private int mDegree = 0;

    private int mColor = Color.WHITE;

    public DialProgressView(Context context) {
        this(context, null);
    }

    public DialProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Fills the shared display metrics once, before the dp-to-pixel conversions below.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }

        mPadding = Utils.dpToPx(mPadding);
        mStrokeThickWidth = Utils.dpToPx(mStrokeThickWidth);
        mStrokeThinWidth = Utils.dpToPx(mStrokeThinWidth);

        // Paint used only to copy the offscreen bitmap onto the view canvas in onDraw.
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF00FF00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeThinWidth);
    }

    public void clearScreen() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Redraws the whole dial from scratch into the offscreen bitmap; nothing changes on screen
     * until invalidate leads to onDraw.
     */
    protected void drawDial() {
        if ((mCanvas != null) && (mBitmap != null)) {
            // Clears the bitmap so a longer previous arc does not stay visible under a shorter new
            // one.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mPaint.setAntiAlias(true);
            mPaint.setColor(0x22FFFFFF);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.BUTT);
            mPaint.setStrokeWidth(mStrokeThinWidth);

            // Insetting by half the stroke keeps the stroke's outer edge at the padding; with 8dp
            // padding and a 2dp stroke, the oval sits 9dp in from each edge.
            float padding = mPadding + (mStrokeThinWidth / 2.f);
            RectF oval = new RectF(padding, padding, mWidth - padding, mHeight - padding);

            // Faint background track: a full 360 degree circle starting at 12 o'clock, which is
            // -90 degrees.
            mCanvas.drawArc(oval, -90.f, 360.f, false, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            int cx = mWidth / 2;
            int cy = mHeight / 2;
            // Small filled square centred on the view, with a half-side equal to the thick stroke
            // width.
            mCanvas.drawRect(cx - mStrokeThickWidth, cy + mStrokeThickWidth, cx + mStrokeThickWidth, cy - mStrokeThickWidth, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mColor);
            // Progress arc drawn clockwise from the top; a degree of 90 ends at 3 o'clock and 360
            // closes the ring.
            mCanvas.drawArc(oval, -90.f, mDegree, false, mPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is created only once, on the first draw with a positive size; a zero size
        // returns early and the next draw tries again.
        if (mBitmap == null) {
            mWidth = getWidth();
            mHeight = getHeight();

            if ((mWidth <= 0) || (mHeight <= 0)) {
                return;
            }

            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

            if (mBitmap != null) {
                mCanvas = new Canvas(mBitmap);
            }

            // Paints the current degree and colour, which may have been set or restored before any
            // bitmap existed.
            drawDial();
        }

        if (mBitmap != null) {
            canvas.save();
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.restore();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState below.
        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        mDegree = ss.degree;
        mColor = ss.color;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.degree = mDegree;
        ss.color = mColor;

        return ss;
    }

    /**
     * A colour of 0 leaves the current colour in place, so callers can change only the degree.
     */
    public void setDialValue(int degree, int color) {
        if (color != 0) {
            mColor = color;
        }
        mDegree = degree;

        drawDial();
        invalidate();
    }

    /**
     * The order of writes in writeToParcel must match the order of reads in the Parcel
     * constructor.
     */
    static class SavedState extends View.BaseSavedState {
        int degree;
        int color;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            degree = in.readInt();
            color = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(degree);
            out.writeInt(color);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
