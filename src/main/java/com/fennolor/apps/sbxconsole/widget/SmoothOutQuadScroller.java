/*
 * Wraps a Scroller with a DecelerateInterpolator and turns flings into plain scrolls. fling works
 * out where and when a constant deceleration would stop the motion, clamps the stop point to the
 * allowed range, and starts a scroll over that distance and time. The deceleration comes from
 * setFriction, built from earth gravity and the screen density. setTension scales it for each
 * fling. The other methods pass straight through to the Scroller.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Horizontal scroller whose scrolls and flings ease out quadratically. A fling slows down at a
 * constant rate set by the friction, so it runs as a quadratic ease-out over the distance and time
 * that rate gives. The tension scales that rate; flings slower than the slow-drag speed (px/s) are
 * scaled again by the extra tension.
 */
public class SmoothOutQuadScroller {

    private final Scroller mScroller;

    private final float mPixelsPerMeter;

    private float mDeceleration;

    private float mTension = 1.0f;

    private float mExtraTension = 1.0f;

    private float mSlowDrag = 0.0f;

    public SmoothOutQuadScroller(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // px per inch * inches per meter
        mPixelsPerMeter = context.getResources().getDisplayMetrics().density * 160.0f * 39.37f;
        setFriction(ViewConfiguration.getScrollFriction());
    }

    public void setFriction(float friction) {
        // The result is in pixels per second squared: gravity in m/s^2, times pixels per meter,
        // times the friction. The default friction is ViewConfiguration's.
        mDeceleration = SensorManager.GRAVITY_EARTH * mPixelsPerMeter * friction;
    }

    public void setTension(float tension, float extraTension, float slowDrag) {
        mTension = tension;
        mExtraTension = extraTension;
        mSlowDrag = slowDrag;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mScroller.startScroll(startX, startY, dx, dy, duration);
    }

    /**
     * Flings horizontally; the end point is kept within minX..maxX, and the vertical values are not
     * used.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY) {
        float deceleration = mDeceleration * mTension;
        // With tension 1, extra tension 2 and a slow drag of 500, a fling at 300 px/s decelerates
        // twice as hard and stops in half the distance.
        if (Math.abs(velocityX) < mSlowDrag) {
            deceleration *= mExtraTension;
        }
        // Distance to a stop at constant deceleration: v^2 / 2a, in the direction of the velocity.
        long distance = (long) ((float) velocityX * Math.abs(velocityX) / (2 * deceleration));
        // With a = 1000 px/s^2 and v = 2000 px/s the distance is 2000 px. From startX 0 with maxX
        // 500 it is cut to 500, and the duration is worked out for the shortened distance:
        // 1000*sqrt(1000/1000) = 1000 ms.
        long finalX = Math.max(minX, Math.min(maxX, startX + distance));
        distance = finalX - startX;
        // Time to cover that distance while slowing to a stop: sqrt(2d / a).
        int duration = (int) (1000 * Math.sqrt(2.0 * Math.abs(distance) / deceleration));
        // Only x moves: startY is passed through and dy is 0.
        mScroller.startScroll(startX, startY, (int) distance, 0, duration);
    }

    public boolean computeScrollOffset() {
        return mScroller.computeScrollOffset();
    }

    public int getCurrX() {
        return mScroller.getCurrX();
    }

    public boolean isFinished() {
        return mScroller.isFinished();
    }

    public void forceFinished(boolean finished) {
        mScroller.forceFinished(finished);
    }
}
