/*
 * Draws a grid of dots, mResX columns by mResY rows, into an offscreen bitmap and copies that
 * bitmap onto the view canvas in onDraw. Each int in the matrix array is one column, and its bits
 * choose which dots in that column are filled. onDraw recreates the bitmap and redraws the grid
 * whenever the view size differs from the bitmap size. setColor and setDotMatrixValue redraw into
 * the existing bitmap and invalidate; before a bitmap exists, those redraws do nothing.
 * Resolution, matrix and colour are kept across configuration changes through SavedState.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.fennolor.apps.sbxconsole.Utils;

public class DotMatrixView extends View {
    private static final String TAG = "SbxConsole." + DotMatrixView.class.getSimpleName();

    private int mWidth = 320;
    private int mHeight = 320;

    private float mPadding = 10.f;

    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mBitmapPaint = null;
    private Paint mPaint = null;

    /**
     * Converted from dp to pixels in the constructor and truncated to whole pixels.
     */
    private int mStrokeThickWidth = 6;
    private int mStrokeThinWidth = 3;

    /**
     * Gap between neighbouring dots, in dp until the constructor converts it; half of it is taken
     * off each dot's radius.
     */
    private float mSpacing = 2.f;

    /**
     * Grid resolution as columns and rows; the default matrix below has 5 columns for these 7
     * rows.
     */
    private int mResX = 5;
    private int mResY = 7;
    /**
     * One int per column, left to right; bit (mResY - 1 - row) lights the dot in that row, so the
     * highest used bit is the top row. Column 0 has bits 4, 3 and 2 set, which with 7 rows lights
     * rows 2, 3 and 4.
     */
    private int[] mMatrixValue = {
            (0x1 << 4) | (0x1 << 3) | (0x1 << 2),
            (0x1 << 5) | (0x1 << 1),
            (0x1 << 5) | (0x1 << 4) | (0x1 << 3) | (0x1 << 1),
            (0x1 << 5) | (0x1 << 3) | (0x1 << 1),
            (0x1 << 4) | (0x1 << 3) | (0x1 << 2),
    };

    private int mColor = 0xFFF9720C;

    public DotMatrixView(Context context) {
        this(context, null);
    }

    public DotMatrixView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotMatrixView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getResources().getDisplayMetrics();
        }

        mPadding = Utils.dpToPx(mPadding);
        mStrokeThickWidth = (int)Utils.dpToPx(mStrokeThickWidth);
        mStrokeThinWidth = (int)Utils.dpToPx(mStrokeThinWidth);

        mSpacing = Utils.dpToPx(mSpacing);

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
     * Rebuilds the whole grid in the bitmap; only lit dots are drawn, and unlit cells stay
     * transparent.
     */
    protected void drawDotMatrix() {
        if ((mCanvas != null) && (mBitmap != null)) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            mPaint.setAntiAlias(true);
            mPaint.setColor(mColor);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.BUTT);
            mPaint.setStrokeWidth(mStrokeThinWidth);

            // The grid fits inside the view's layout padding.
            int paddingStart = getPaddingLeft();
            int paddingEnd = getPaddingRight();
            int paddingTop = getPaddingTop();
            int paddingBottom = getPaddingBottom();

            float width = mWidth - paddingStart - paddingEnd;
            float height = mHeight - paddingTop - paddingBottom;

            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.FILL);

            // Cell size is truncated to whole pixels; a 300 by 280 pixel content area with 5 by 7
            // cells gives w = 60 and h = 40.
            int w = (int)(width / mResX);
            int h = (int)(height / mResY);
            // A view too small to give each cell at least one pixel draws nothing.
            if ((w <= 0) || (h <= 0)) {
                return;
            }
            // The radius is half the smaller cell side, using integer halves; with w = 60 and h =
            // 40 it is 20.
            float r = Math.min(w / 2, h / 2);

            int ii = 0;
            // Column centres start half a cell in and step by w while a whole cell still fits
            // before the right padding; ii counts columns and indexes the matrix.
            for (int i = paddingStart + w / 2; (i + (w / 2) + paddingEnd <= mWidth); i += w) {
                int jj = 0;
                // Row centres step by h in the same way; jj is the row number whose bit is tested.
                for (int j = paddingTop + h / 2; (j + (h / 2) + paddingBottom <= mHeight); j += h) {
                    try {
                        // Shifts the column value right so the bit for row jj lands in bit 0; with
                        // mResY = 7, row 0 reads bit 6 and row 6 reads bit 0.
                        if ((mMatrixValue[ii] >> ((mResY - 1) - jj) & 0x1) > 0) {
                            // Shrinks each dot by half the spacing so neighbours keep a gap; when
                            // the radius is not larger than the spacing, the full radius is kept.
                            if (r > mSpacing) {
                                mCanvas.drawCircle(i, j, r - (mSpacing / 2), mPaint);
                            }
                            else {
                                mCanvas.drawCircle(i, j, r, mPaint);
                            }
                        }
                    } catch (Exception e) {
                        // A column past the end of the array, or a null array, throws here; the
                        // error is printed, that dot is left blank and drawing continues.
                        e.printStackTrace();
                    }
                    jj++;
                }
                ii++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rebuilds the bitmap on the first draw with a positive size and whenever the view size
        // changes, then redraws the grid at the new size.
        if ((mBitmap == null) || (mBitmap.getWidth() != getWidth())
                || (mBitmap.getHeight() != getHeight())) {
            mWidth = getWidth();
            mHeight = getHeight();

            if ((mWidth <= 0) || (mHeight <= 0)) {
                return;
            }

            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

            if (mBitmap != null) {
                mCanvas = new Canvas(mBitmap);
            }

            drawDotMatrix();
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

        mResX = ss.resX;
        mResY = ss.resY;
        mMatrixValue = ss.matrixValue;
        mColor = ss.color;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);

        ss.resX = mResX;
        ss.resY = mResY;
        ss.matrixValue = mMatrixValue;
        ss.color = mColor;

        return ss;
    }

    /**
     * Redraws at once with the new colour; before the bitmap exists the redraw is skipped, and
     * onDraw uses the stored colour later.
     */
    public void setColor(int color) {
        mColor = color;

        drawDotMatrix();
        invalidate();
    }

    /**
     * A resX or resY of zero or less keeps the current resolution, while the matrix is always
     * replaced, even by null.
     */
    public void setDotMatrixValue(int resX, int resY, int[] matrixValue) {
        if (resX > 0) {
            mResX = resX;
        }

        if (resY > 0) {
            mResY = resY;
        }

        mMatrixValue = matrixValue;

        drawDotMatrix();
        invalidate();
    }

    /**
     * The parcel order of resX, resY, matrix and colour must be the same in writeToParcel and the
     * Parcel constructor.
     */
    static class SavedState extends View.BaseSavedState {
        int resX;
        int resY;
        int[] matrixValue;
        int color;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            resX = in.readInt();
            resY = in.readInt();
            matrixValue = in.createIntArray();
            color = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(resX);
            out.writeInt(resY);
            out.writeIntArray(matrixValue);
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
