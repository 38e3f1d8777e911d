/*
 * Drives a bounce-back by stepping a PhotoOverScroller and passing each step's change in X to the
 * gallery's bounceBackScroll. startBounceBack resets state and starts the scroller. With USE_TIMER
 * set, it schedules a Timer whose task posts this runnable every 20 ms, so run executes on the
 * view's thread. Each run applies a clamped delta and calls endBounce once the scroller reports no
 * more movement. endBounce and startCommon both cancel the timer and queued posts, then clear or
 * set gallery.mIsListBounce.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.Timer;

/**
 * Responsible for bounce back behavior
 */
class PhotoGalleryView$BounceRunnable implements Runnable {
    
    /**
     * Fixed at true, so ticks come from the Timer and run never reposts itself.
     */
    private static final boolean USE_TIMER = true;
    
    private Timer mTimer;
    private PhotoOverScroller mScroller;
    private int mLastFlingX;
    
    final PhotoGalleryView gallery;
    
    public PhotoGalleryView$BounceRunnable(PhotoGalleryView view) {
        gallery = view;
        mTimer = USE_TIMER ? null : null;
        mScroller = new PhotoOverScroller(gallery.getContext());
    }
    
    final void endBounce() {
        if (USE_TIMER) {
            stopBounceTimer();
        }
        
        gallery.removeCallbacks(this);
        
        mScroller.forceFinished(true);
        gallery.mIsListBounce = false;
    }
    
    private void startBounceTimer() {
        if (!USE_TIMER) return;
        
        mTimer = new Timer();
        
        if (mTimer != null) {
            // The first tick fires with no delay, then one every 20 ms until stopBounceTimer
            // cancels the timer.
            mTimer.schedule(new PhotoGalleryView$BounceRunnable$BounceTask(this), 0, 20);
        }
    }
    
    private void startCommon() {
        if (USE_TIMER) {
            stopBounceTimer();
        }
        
        gallery.removeCallbacks(this);
        
        gallery.mIsListBounce = true;
    }
    
    private void stopBounceTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
    
    /*-------------------------------------------------------------------------
     * Public Methods
     *-----------------------------------------------------------------------*/
    @Override
    public void run() {
        // With no items the bounce ends at once, without reading the scroller.
        if (gallery.mItemCount == 0) {
            endBounce();
            return;
        }

        final PhotoOverScroller scroller = mScroller;
        boolean more = scroller.computeScrollOffset();
        
        final int x = scroller.getCurrX();
        int delta = mLastFlingX - x;

        // The delta is the previous X minus the current X, capped either way at the content width
        // minus one; e.g. width 720 with 10 px padding on each side caps a step at 699.
        if (delta > 0) {
            delta = Math.min(gallery.getWidth() - gallery.getPaddingLeft() - gallery.getPaddingRight() - 1, delta);
        } else {
            delta = Math.max(-(gallery.getWidth() - gallery.getPaddingRight() - gallery.getPaddingLeft() - 1), delta);
        }

        gallery.bounceBackScroll(delta);    

        if (more) {
            mLastFlingX = x;
            
            if (!USE_TIMER) {
                gallery.post(this);                 
            }
            
        } else {
            
            endBounce();
        }
    }
    
    public void startBounceBack(int velocity) {
        if (velocity == 0) return;
        
        startCommon();

        // Starting at 0 matches the scroller's start X, so the first delta is minus the first X
        // read.
        mLastFlingX = 0;
        
        mScroller.startScroll(0, 0, -velocity, 0, gallery.mAnimationDuration);
        
        if (USE_TIMER) {
            startBounceTimer();
        } else {
            gallery.post(this);
        }
    }
    
    /**
     * scrollIntoSlots is ignored; stopping always runs endBounce.
     */
    public void stop(boolean scrollIntoSlots) {
        endBounce();
    }
}
