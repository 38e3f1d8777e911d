/*
 * Keeps a handle on the interpolator it gives OverScroller, so setting the factor changes the
 * easing of this scroll and of every later scroll until the factor is set again.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * OverScroller whose scrolls ease out with a factor given per scroll, like a DecelerateInterpolator
 * with that factor: 1.0 is a quadratic ease-out, larger values slow down harder towards the end.
 */
public class PhotoOverScroller extends OverScroller {

    private final EaseOutInterpolator mInterpolator;

    public PhotoOverScroller(Context context) {
        this(context, new EaseOutInterpolator());
    }

    private PhotoOverScroller(Context context, EaseOutInterpolator interpolator) {
        super(context, interpolator);
        mInterpolator = interpolator;
    }

    /**
     * Starts a scroll of the given duration whose speed eases out by the given factor.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration, float factor) {
        // The factor is set before the scroll starts, and it stays in force for scrolls later
        // started without one.
        mInterpolator.mFactor = factor;
        startScroll(startX, startY, dx, dy, duration);
    }

    private static class EaseOutInterpolator implements Interpolator {
        float mFactor = 1.0f;

        @Override
        public float getInterpolation(float input) {
            // Factor 1 gives 1-(1-t)^2, which is 75% done at t=0.5. Factor 2 gives 1-(1-t)^4,
            // which is 93.75% done at t=0.5.
            return 1.0f - (float) Math.pow(1.0f - input, 2 * mFactor);
        }
    }
}
