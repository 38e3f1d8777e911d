/*
 * Adds a damped overscroll to a ListView. Construction turns two dp limits into pixels and hides
 * the top and bottom edge glow by reflection. It then writes those limits into private fields of
 * the list class two levels up and sets the overscroll mode to always. overScrollBy scales drag
 * movement down and bounds travel past either end. ENABLE_OVERSCROLL is static and shared: the
 * first reflective failure clears it, so later instances skip setup and scrolling reverts to the
 * parent's plain handling.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import com.fennolor.apps.sbxconsole.SbxLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OverscrollListView extends ListView {
    
    private static final String TAG = "SbxConsole.OverscrollListView";
    
    /**
     * Pixel limits set during initialisation; mMaxOverscrollDistance is also the drag cap used by
     * overScrollBy.
     */
    protected int mMaxOverscrollDistance;
    protected int mMaxOverflingDistance;
    
    /**
     * Set to false on any Throwable from either reflective step and never restored, disabling the
     * custom behaviour for all later instances in the process.
     */
    protected static boolean ENABLE_OVERSCROLL = true;
    /**
     * dp values read only in initOverscrollListView, so edits reach only views constructed
     * afterwards.
     */
    protected static int MAX_OVERSCROLL_DISTANCE = 200;
    protected static int MAX_OVERFLING_DISTANCE = 50;
    
    public OverscrollListView(Context context) {
        super(context);
        initOverscrollListView();
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverscrollListView();
    }

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOverscrollListView();
    }
    
    /**
     * Copies the pixel limits into the parent's mOverscrollDistance and mOverflingDistance, so it
     * depends on initOverscrollListView having computed them; a failure on the second field leaves
     * the first already changed.
     */
    protected void addOverscroll() {
        try {
            // The runtime class's grandparent is searched with getDeclaredField, which ignores
            // fields inherited from further up.
            Class<?> clzAbsListView = this.getClass().getSuperclass().getSuperclass();
            
            Field rMaxOverscrollDistance = clzAbsListView.getDeclaredField("mOverscrollDistance");
            rMaxOverscrollDistance.setAccessible(true);
            rMaxOverscrollDistance.set(this, mMaxOverscrollDistance);
            
            Field rMaxOverflingDistance = clzAbsListView.getDeclaredField("mOverflingDistance");
            rMaxOverflingDistance.setAccessible(true);
            rMaxOverflingDistance.set(this, mMaxOverflingDistance);
            
        } catch (Throwable e) {
            ENABLE_OVERSCROLL = false;
            SbxLog.logWarning(TAG, "[addOverscroll] exception.");
        }
    }
    
    /**
     * The limits are computed before the reflective steps that copy them. Each later step checks
     * the flag again, so an edge-glow failure also skips the field writes and the mode change.
     * Example: density 3.0 gives 600 px and 150 px.
     */
    protected void initOverscrollListView() {
        mMaxOverscrollDistance = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 
            MAX_OVERSCROLL_DISTANCE,
            getResources().getDisplayMetrics()
        );
        
        mMaxOverflingDistance = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 
            MAX_OVERFLING_DISTANCE, 
            getResources().getDisplayMetrics()
        );
        
        if (ENABLE_OVERSCROLL) {
            removeEdgeEffect();
        }
        
        if (ENABLE_OVERSCROLL) {
            addOverscroll();
        }
        
        if (ENABLE_OVERSCROLL) {
            setOverScrollMode(OVER_SCROLL_ALWAYS);
        }
    }
    
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                  boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * Only the vertical delta and limit are replaced before the parent moves the content and
     * reports whether it was clamped.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        boolean doParentOverScroll = false;
        
        if (ENABLE_OVERSCROLL) {        
            if (isTouchEvent) {
                // Touch moves are divided by 4 under a fixed cap: a 60 px drag moves 15 px, while
                // a 2 px drag rounds to 0.
                doParentOverScroll = super.overScrollBy(deltaX,
                                                        deltaY / 4, 
                                                        scrollX, scrollY,
                                                        scrollRangeX, scrollRangeY,
                                                        maxOverScrollX, mMaxOverscrollDistance,
                                                        isTouchEvent);
            } else {
                // For non-touch moves the limit is 3/4 of the current displacement, whichever end
                // it is past: scrollY 100 gives 75, then 56.
                int dynamicMaxOverscrollY = 3 * Math.abs(scrollY) / 4;
                
                // With no displacement, or |scrollY| of 1, the product rounds to 0, so the
                // parent's limit applies and overscroll can begin.
                if (dynamicMaxOverscrollY > 0) {
                    doParentOverScroll = super.overScrollBy(deltaX,
                                                            deltaY, 
                                                            scrollX, scrollY,
                                                            scrollRangeX, scrollRangeY,
                                                            maxOverScrollX, dynamicMaxOverscrollY,
                                                            isTouchEvent);
                } else {
                    doParentOverScroll = super.overScrollBy(deltaX,
                                                            deltaY, 
                                                            scrollX, scrollY,
                                                            scrollRangeX, scrollRangeY,
                                                            maxOverScrollX, maxOverScrollY,
                                                            isTouchEvent);
                }
            }
        } else {
            doParentOverScroll = super.overScrollBy(deltaX,
                                                    deltaY, 
                                                    scrollX, scrollY,
                                                    scrollRangeX, scrollRangeY,
                                                    maxOverScrollX, maxOverScrollY,
                                                    isTouchEvent);
        }
        
        return doParentOverScroll;
    }
    
    /**
     * Hides both edge glows by reflection, by one route from Lollipop, another from Honeycomb, and
     * not at all below that; any failure disables the whole setup.
     */
    protected void removeEdgeEffect() {
        try {
            // On Lollipop and later, public setColor receives 0, a transparent colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Class<?> clzAbsListView = this.getClass().getSuperclass().getSuperclass();
                
                // Top
                Field rEdgeGlow = clzAbsListView.getDeclaredField("mEdgeGlowTop");
                rEdgeGlow.setAccessible(true);
                Object objEdgeGlow = rEdgeGlow.get(this);
                
                if (objEdgeGlow != null) {
                    Class<?> clzEdgeGlow = objEdgeGlow.getClass();
                    
                    Method setColor = clzEdgeGlow.getMethod("setColor", int.class);
                    setColor.invoke(objEdgeGlow, 0);
                    
                    // The private Paint is reset to transparent and given DST mode, which leaves
                    // the destination untouched when drawn.
                    Field rPaint = clzEdgeGlow.getDeclaredField("mPaint");
                    rPaint.setAccessible(true);
                    Object objPaint = rPaint.get(objEdgeGlow);
                    
                    if (objPaint != null) {
                        if (objPaint instanceof Paint) {
                            Paint paint = (Paint) objPaint;
                            paint.reset();
                            paint.setColor(0);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
                        }
                    }
                }
                
                // Bottom
                rEdgeGlow = clzAbsListView.getDeclaredField("mEdgeGlowBottom");
                rEdgeGlow.setAccessible(true);
                objEdgeGlow = rEdgeGlow.get(this);
                
                // The bottom glow is handled independently; if it is null, only the top is
                // changed.
                if (objEdgeGlow != null) {
                    Class<?> clzEdgeGlow = objEdgeGlow.getClass();
                    
                    Method setColor = clzEdgeGlow.getMethod("setColor", int.class);
                    setColor.invoke(objEdgeGlow, 0);
                    
                    Field rPaint = clzEdgeGlow.getDeclaredField("mPaint");
                    rPaint.setAccessible(true);
                    Object objPaint = rPaint.get(objEdgeGlow);
                    
                    if (objPaint != null) {
                        if (objPaint instanceof Paint) {
                            Paint paint = (Paint) objPaint;
                            paint.reset();
                            paint.setColor(0);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Class<?> clzAbsListView = this.getClass().getSuperclass().getSuperclass();
                
                // Top
                Field rEdgeGlow = clzAbsListView.getDeclaredField("mEdgeGlowTop");
                rEdgeGlow.setAccessible(true);
                Object edgeGlow = rEdgeGlow.get(this);
                
                if (edgeGlow != null) {
                    Class<?> clzEdgeGlow = edgeGlow.getClass();
            
                    Field rEdge = clzEdgeGlow.getDeclaredField("mEdge");
                    rEdge.setAccessible(true);
                    ColorDrawable cd = new ColorDrawable(0);
                    rEdge.set(edgeGlow, cd);
            
                    Field rGlow = clzEdgeGlow.getDeclaredField("mGlow");
                    rGlow.setAccessible(true);
                    rGlow.set(edgeGlow, new ColorDrawable(0));
            
                    rEdgeGlow.set(this, edgeGlow);
                }
                
                // Bottom
                rEdgeGlow = clzAbsListView.getDeclaredField("mEdgeGlowBottom");
                rEdgeGlow.setAccessible(true);
                edgeGlow = rEdgeGlow.get(this);
                
                if (edgeGlow != null) {
                    Class<?> clzEdgeGlow = edgeGlow.getClass();
            
                    Field rEdge = clzEdgeGlow.getDeclaredField("mEdge");
                    rEdge.setAccessible(true);
                    ColorDrawable cd = new ColorDrawable(0);
                    rEdge.set(edgeGlow, cd);
            
                    Field rGlow = clzEdgeGlow.getDeclaredField("mGlow");
                    rGlow.setAccessible(true);
                    rGlow.set(edgeGlow, new ColorDrawable(0));
            
                    rEdgeGlow.set(this, edgeGlow);
                }
            }
        } catch (Throwable e) {
            // A failure partway through can leave the top glow changed and the bottom not.
            ENABLE_OVERSCROLL = false;
            SbxLog.logWarning(TAG, "[removeEdgeEffect] exception.");
        }
    }
}
