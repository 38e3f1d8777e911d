/*
 * Draws a row of dots from two bitmaps, one marking the active index, and sizes itself to fit the
 * count. setDotBitmaps must be called before the view is measured or drawn, since onMeasure and
 * drawDot both read the active bitmap's size.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PagerDotIndicator extends View {
    
    int mDotCount = 0;
    int mActiveDot = 0;
    int mDotSpacing = 0;
    int mHorizontalSpace = 5;
    
    Bitmap mActiveDotBitmap = null;
    Bitmap mNormalDotBitmap = null;
    
    /**
     * Running x of the next dot; onDraw resets it to 0 before each pass.
     */
    int mX = 0;
    
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public PagerDotIndicator(Context context){
        this(context, null);
    }
    
    public PagerDotIndicator(Context context, AttributeSet attr){
        this(context, attr, 0);
    }
    
    public PagerDotIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Every dot advances by the active bitmap's width plus 5 px plus the spacing, so both bitmaps
     * sit on that step. An mActiveDot outside 0 to count-1 marks no dot active.
     */
    private void drawDot(Canvas canvas){
        for ( int x = 0; x < mDotCount; x++ ) {
            if ( x == mActiveDot ) {
                canvas.drawBitmap(mActiveDotBitmap, mX, 0, paint);
            } else {
                canvas.drawBitmap(mNormalDotBitmap, mX, 0, paint);
            }
            
            mX += mActiveDotBitmap.getWidth() + mHorizontalSpace + mDotSpacing;
        }
    }
    
    public int getActiveDot(){
        return mActiveDot;
    }
    
    public int getDotCount(){
        return mDotCount;
    }

    public int getDotSpacing(){
        return mDotSpacing;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 3 dots with a 10 px active bitmap and spacing 2 request 3 × (10 + 5 + 2) = 51
        // px, matching drawDot's layout; resolveSize then fits this to the parent's spec.
        int wantedWidth = resolveSize(mDotCount * (mActiveDotBitmap.getWidth()+mHorizontalSpace+getDotSpacing()), widthMeasureSpec);
        int wantedHeight = resolveSize(mActiveDotBitmap.getHeight(), heightMeasureSpec);
        setMeasuredDimension(wantedWidth,  wantedHeight);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        mX = 0;
        drawDot(canvas);
        super.onDraw(canvas);
    }
    
    public void refresh(){
        mX = 0;
        invalidate();
    }
    
    public void setActiveDot( int activeDot ){
        mActiveDot = activeDot;
        mX = 0;
        invalidate();
    }
    
    public void setDotBitmaps( int activeDotRes, int dotRes ){
        mActiveDotBitmap = BitmapFactory.decodeResource(getResources(), activeDotRes);
        mNormalDotBitmap = BitmapFactory.decodeResource(getResources(), dotRes);
    }
    
    public void setDotCount( int dotCount ){
        mDotCount = dotCount;
        mX = 0;
        invalidate();
    }
    
    public void setDotSpacing( int dotSpacing ){
        mDotSpacing = dotSpacing;
        mX = 0;
        invalidate();
    }
    
}
