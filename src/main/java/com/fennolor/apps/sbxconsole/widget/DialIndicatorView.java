/*
 * Draws a circular gauge into an offscreen ARGB bitmap and copies that bitmap to the screen on
 * each draw. The bitmap and its canvas are created once, on the first onDraw with a non-zero size,
 * and that same call draws the dial. Until then, drawDial() returns without drawing, so
 * setDialValue() only stores the value. Each dial draw clears the bitmap, then paints a grey track
 * and a value arc in the chosen color ending in a short orange tip. The degree, color and
 * negative-support flag survive state save and restore.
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

public class DialIndicatorView extends View {
    private static final String TAG = "SbxConsole.DialIndicatorView";
    
    /**
     * Only read when negatives are off. When true, the track is a 300° arc with a gap at the
     * bottom. When false, it is a full circle and values start at the bottom.
     */
    private static boolean USE_ARC_DIAL = true;
        
    /**
     * Placeholder until onDraw replaces both with the view's real size when it creates the bitmap.
     */
    private int mWidth = 320;
    private int mHeight = 320;
    private float mPadding = 0f;
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private Paint mBitmapPaint = null;    
    private Paint mPaint = null;  
    
    private float mStrokeThickWidth = 3;
    private float mStrokeThinWidth = 2;
    /**
     * Degrees along the dial. With negatives on, it is signed and measured from the top. With
     * negatives off and the arc dial, the first 30 degrees fall in the track's gap.
     */
    private int mDegree = 0;
    private int mColor = 0xFFFFFFFF;
    private boolean mIsSupportNegative = false;

    private static class SavedState extends BaseSavedState {
        int degree;
        int color;
        /**
         * The flag is written as a one-element boolean array, and restore reads index 0.
         */
        boolean[] isSupportNegative;
        
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            degree = in.readInt();  
            color = in.readInt();
            isSupportNegative = in.createBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(degree);
            out.writeInt(color);
            out.writeBooleanArray(isSupportNegative);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public DialIndicatorView(Context context) {
        this(context, null);
    }

    public DialIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fills the shared Utils.displayMetrics if it is still null, before the padding and stroke
     * widths are converted from dp to pixels.
     */
    public DialIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if (Utils.displayMetrics == null)
        	Utils.displayMetrics = getResources().getDisplayMetrics();
        
        mPadding = Utils.dpToPx(mPadding);
        mStrokeThickWidth = Utils.dpToPx(mStrokeThickWidth);
        mStrokeThinWidth = Utils.dpToPx(mStrokeThinWidth);        
        
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaint = new Paint();        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mStrokeThinWidth);        
    }

    public void clearScreen() {
        if (mCanvas != null)
        	mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}
    
    /**
     * drawArc angles start at 3 o'clock and grow clockwise. The track is redrawn on each call
     * because the bitmap is cleared first.
     */
    protected void drawDial() {
    	if (mCanvas == null || mBitmap == null)
    		return;
    	
    	mCanvas.drawColor(0, PorterDuff.Mode.CLEAR); 
    		
		mPaint.setAntiAlias(true);
		mPaint.setColor(0x808E9FBD);
		mPaint.setStyle(Paint.Style.STROKE);	    		
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		// Butt caps end each arc exactly at its angle, so the computed gaps between the value arc
		// and the tip stay as drawn.
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setStrokeWidth(mStrokeThinWidth);
				
		// Insets the oval by half the stroke width so the stroke is not cut off at the bitmap
		// edge.
		float oval = mPadding + mStrokeThinWidth/2;
        
		RectF rect = new RectF(oval, oval, mWidth - oval, mHeight - oval);
		if (mIsSupportNegative) 
			mCanvas.drawArc(rect, 120, 300, false, mPaint);
		else {
			if (USE_ARC_DIAL) 
				mCanvas.drawArc(rect, 120, 300, false, mPaint);
			else
				mCanvas.drawArc(rect, 90, 360, false, mPaint);
		}
		
    	// Draw Arc
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColor);
        
        // Drawn from the top (-90°). For degree 60, the main arc spans -90 to -45 and the orange
        // tip spans -40 to -30, ending at degree minus 90. Below 15 degrees in either direction,
        // the whole arc is orange. Negative degrees sweep counter-clockwise.
        if (mIsSupportNegative) {                	                	
        	if (mDegree < 0) {
        		if (mDegree <= -15) {        			
        			mCanvas.drawArc(rect, -90, (mDegree + 15), false, mPaint);        			
        			mPaint.setColor(0xFFF7902C);
        			mCanvas.drawArc(rect, ((mDegree + 10) - 90), -10, false, mPaint);        			
        		} else {
        			mPaint.setColor(0xFFF7902C);
        			mCanvas.drawArc(rect, -90, mDegree, false, mPaint);
        		}        		      		        		        		
            } else {            	
            	if (mDegree >= 15) {            		
            		mCanvas.drawArc(rect, -90, (mDegree - 15), false, mPaint);
            		mPaint.setColor(0xFFF7902C);
                	mCanvas.drawArc(rect, (mDegree - 10 - 90), 10, false, mPaint);
            	} else {
            		mPaint.setColor(0xFFF7902C);
                	mCanvas.drawArc(rect, -90, mDegree, false, mPaint);
            	}        		      		        		        		
            }
        } else {
        	// For degree 100, the main arc runs from 120 for 55°, then a 5° gap, then the orange
        	// tip from 180 to 190. Values of 30 or less leave only the track.
        	if (USE_ARC_DIAL) {
        		if (mDegree > 30) {
                	// From 330 up, the drawing is clamped: the main arc covers 285° and the tip
                	// fills 410 to 420, the track's end.
                	if (mDegree >= 330) {            		
                		mCanvas.drawArc(rect, 120, 360 - 45 - 30, false, mPaint);            		            		
                		mPaint.setColor(0xFFF7902C);
                    	mCanvas.drawArc(rect,  360 + 50, 10, false, mPaint);
                	} else if (mDegree >= 45) {
                		mCanvas.drawArc(rect, 120, mDegree - 30 - 15, false, mPaint);
                		mPaint.setColor(0xFFF7902C);
                    	mCanvas.drawArc(rect,  (mDegree - 30 - 10 + 120), 10, false, mPaint);
                	} else {
                		mPaint.setColor(0xFFF7902C);
                    	mCanvas.drawArc(rect, 120, mDegree - 30, false, mPaint);
                	}            	            
                }
        	} else {
        		if (mDegree >= 15) {
            		mCanvas.drawArc(rect, 90, mDegree - 15, false, mPaint);
            		mPaint.setColor(0xFFF7902C);
                	mCanvas.drawArc(rect,  (mDegree - 10 + 90), 10, false, mPaint);
            	} else {
            		mPaint.setColor(0xFFF7902C);
                	mCanvas.drawArc(rect, 90, mDegree, false, mPaint);
            	}    
        	}
        	
        }                
    }
    
	@Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
        // Lazy creation. It waits for a non-zero view size, then builds the bitmap once and draws
        // the dial with whatever value was already set.
        if (mBitmap == null) {        	
        	mWidth = getWidth();
            mHeight = getHeight(); 
            if (mWidth <= 0 || mHeight <= 0)
            	return;
        	
        	mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        	if (mBitmap != null) 
        		mCanvas = new Canvas(mBitmap);         
        	        	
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
        SavedState ss = (SavedState) state;        
        super.onRestoreInstanceState(ss.getSuperState());
        
        mDegree = ss.degree;
        mColor = ss.color;        
        mIsSupportNegative = ss.isSupportNegative[0];
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.degree = mDegree;        
        ss.color = mColor;        
        ss.isSupportNegative = new boolean[]{ mIsSupportNegative };
        return ss;
    }
        
    /**
     * A color of 0 leaves the previous color in place, which is how the two-argument overload
     * keeps it. The dial is redrawn into the bitmap before invalidate() copies it to the screen.
     */
    public void setDialValue(int degree, int color, boolean isSupportNegative) {        
        if (color != 0)
        	mColor = color;
        mDegree = degree;        
        mIsSupportNegative = isSupportNegative;
        drawDial();
        invalidate();
    }
    
    public void setDialValue(int degree, boolean isSupportNegative) {
    	setDialValue(degree, 0, isSupportNegative);
    }    
}
