/*
 * Animates list movement from a PhotoOverScroller in three modes: a velocity fling, a
 * fixed-distance scroll and a bounce-back. Each start method cancels earlier work, sets mIsFling
 * and mIsBounceBack, and primes mLastFlingX and the scroller. It then starts a Timer that posts
 * this runnable every 20 ms. Each run applies the change in scroller X to the gallery as a clamped
 * delta, through bounceBackScroll or trackMotionScroll. When the scroller finishes or the gallery
 * asks to stop, run ends the fling, snaps into slots and calls performBounceBack.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.Timer;

/**
 * Responsible for fling behavior
 */
class PhotoGalleryView$FlingRunnable implements Runnable {
    
    private static final boolean USE_TIMER = true;
    
    private Timer mTimer;
    private int mLastFlingX;
    /**
     * True for velocity flings and before any start; selects the smaller per-step cap in run.
     */
    private boolean mIsFling;
    private boolean mIsBounceBack;

    PhotoOverScroller mScroller;
    final PhotoGalleryView gallery;
    
    public PhotoGalleryView$FlingRunnable(PhotoGalleryView view) {
        gallery = view;
        
        mIsFling = true;
        mIsBounceBack = false;
        
        mTimer = USE_TIMER ? null : null;
        mScroller = new PhotoOverScroller(gallery.getContext());
    }
    
    final void endFling(boolean scrollIntoSlots) {
        if (USE_TIMER) {
            stopFlickTimer();
        }
        
        gallery.removeCallbacks(this);
        
        mScroller.forceFinished(true);
        // Skipped when stop is called with false, as the stop-fling runnable does.
        if (scrollIntoSlots) gallery.scrollIntoSlots();
        
        gallery.mIsListFling = false;
    }
    
    private void startCommon() {
        if (USE_TIMER) {
            stopFlickTimer();
        }
        
        gallery.removeCallbacks(this);
        
        gallery.mIsListFling = true;
    }
    
    private void startFlickTimer() {
        if (!USE_TIMER) return;
        
        mTimer = new Timer();
        
        if (mTimer != null) {
            mTimer.schedule(new PhotoGalleryView$FlingRunnable$FlingTask(this), 0, 20);
        }
    }
    
    private void stopFlickTimer() {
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
        if (gallery.mItemCount == 0) {
            endFling(true);
            return;
        }

        // Reset each pass, so only a stop request made after this point ends the fling.
        gallery.mShouldStopFling = false;

        final PhotoOverScroller scroller = mScroller;
        boolean more = scroller.computeScrollOffset();
        
        final int x = scroller.getCurrX();
        int delta = mLastFlingX - x;

        // Fling steps are capped at DIP(30) either way, other modes at the content width minus
        // one; e.g. 699 for width 720 with 10 px padding on each side.
        if (delta > 0) {
            if (mIsFling) {
                delta = Math.min((int)gallery.DIP(30.0F), delta);
            } else {
                delta = Math.min(gallery.getWidth() - gallery.getPaddingLeft() - gallery.getPaddingRight() - 1, delta);
            }
        } else {
            if(mIsFling) {
                delta = Math.max((int)gallery.DIP(-30.0F), delta);
            } else {
                delta = Math.max(-(gallery.getWidth() - gallery.getPaddingRight() - gallery.getPaddingLeft() - 1), delta);
            }
        }

        if (mIsBounceBack) {
            gallery.bounceBackScroll(delta);    
        } else {
            gallery.trackMotionScroll(delta);   
        }

        if (more && !gallery.mShouldStopFling) {
            mLastFlingX = x;
            
            if (!USE_TIMER) {
                gallery.post(this);                 
            }
            
        } else {
            
            // Snapping into slots comes before performBounceBack hands over to the bounce-back.
            endFling(true);
            gallery.performBounceBack();
        }
    }
    
    public void startBounceBack(int velocity) {
        if (velocity == 0) return;
        
        startCommon();

        mIsFling = false;
        mIsBounceBack = true;
        // Starting at 0 matches the scroller's start X, so the first delta is minus the first X
        // read. With the scroll aimed at -velocity, the deltas add up toward +velocity.
        mLastFlingX = 0;
        
        mScroller.startScroll(0, 0, -velocity, 0, gallery.mAnimationDuration);
        
        if (USE_TIMER) {
            startFlickTimer();
        } else {
            gallery.post(this);
        }
    }
    
    /*
     * Use the Scroller to move the list by the given distance over the animation duration
     */
    public void startUsingDistance(int velocity) {
        if (velocity == 0) return;

        startCommon();

        mIsFling = false;
        mIsBounceBack = false;

        mLastFlingX = 0;
        mScroller.startScroll(0, 0, -velocity, 0, gallery.mAnimationDuration);
        
        if (USE_TIMER) {
            startFlickTimer();
        } else {
            gallery.post(this);
        }
    }
    
    public void startUsingVelocity(int initialVelocity) {
        if (initialVelocity == 0) return;

        startCommon();

        mIsFling = true;
        mIsBounceBack = false;
        
        // Negative velocities start at Integer.MAX_VALUE and positive ones at 0, so X moves inside
        // the bounds 0 to Integer.MAX_VALUE given to fling. A positive velocity makes X grow,
        // which yields negative deltas in run.
        int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
        mLastFlingX = initialX;
        
        mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        
        if (USE_TIMER) {
            startFlickTimer();
        } else {
            gallery.post(this);
        }
    }
    
    public void stop(boolean scrollIntoSlots) {
        endFling(scrollIntoSlots);
    }
}
