/*
 * Scrolls the gallery continuously while a drag is held, moving it by a capped step on each pass.
 * scrollDistance stores the requested distance and posts this runnable. Each run turns the
 * distance into a step of minus the distance, capped at DIP(MAX_DRAG_STEP) either way. It then
 * calls trackMotionScroll and reposts itself until gallery.mShouldStopFling is set. stop clears
 * queued posts and zeroes the stored distance.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.Timer;

class PhotoGalleryView$DragScrollRunnable implements Runnable {

    /**
     * False, so run repeats by posting itself and startDragScrollTimer is never called.
     */
    private static final boolean USE_TIMER = false;
    
    private int mDistance;
    private int mX;
    private int mY;
    private boolean mIsRunning;
    private Timer mTimer;

    
    final PhotoGalleryView gallery;
    
    public PhotoGalleryView$DragScrollRunnable(PhotoGalleryView view) {
        
        gallery = view;
        
        mDistance = 0;
        mX = 0;
        mY = 0;
        mIsRunning = false;
        mTimer = null;
    }
    
    //  End setup
    private void endScroll() {
        
        if (USE_TIMER) {
            stopDragScrollTimer();
        }
        
        gallery.removeCallbacks(this);
        // Zeroed so getDistance reports 0 once scrolling has ended.
        mDistance = 0;
    }
    
    //  Start setup
    private void startCommon() {
        
        if (USE_TIMER) {
            stopDragScrollTimer();
        }
        
        gallery.removeCallbacks(this);
    }
    
    private void startDragScrollTimer() {
        
        if (!USE_TIMER) return;
        
        mTimer = new Timer();
        
        if (mTimer != null) {
            mTimer.schedule(new PhotoGalleryView$DragScrollRunnable$DragScrollTask(this), 0, 20);
        }
    }
    
    private void stopDragScrollTimer() {
        
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }
    
    public int getDistance() {
        return mDistance;
    }
    
    /*-------------------------------------------------------------------------
     * Public Methods
     *-----------------------------------------------------------------------*/
    
    //run() will start scrolling again
    @Override
    public void run() {
        
        if (gallery.mItemCount == 0) {
            endScroll();
            return;
        }

        // Cleared before the step, so only a stop request made after this point ends the loop.
        gallery.mShouldStopFling = false;
        
        // mDistance is never reduced here, so the same step repeats each pass; e.g. distance 50
        // with DIP(MAX_DRAG_STEP) giving 20 scrolls -20 every pass until stopped.
        int delta = -mDistance;
        
        if (delta > 0) {
        	delta = Math.min((int)gallery.DIP(gallery.MAX_DRAG_STEP), delta);
        } else {
        	delta = Math.max((int)gallery.DIP(-gallery.MAX_DRAG_STEP), delta);
        }

        gallery.trackMotionScroll(delta);    
        
        //Keep scrolling until told to stop
        if (!gallery.mShouldStopFling) {
            
            if (USE_TIMER) {
                
                startDragScrollTimer();
                
            } else {
                
                gallery.post(this);
            }
        } else {
        	
        	endScroll();
        }
    }
    
    //scrollDistance() will start running scroll
    //distance = translation
    public void scrollDistance(int distance, int x, int y) {
        
        // A zero distance is ignored and leaves any running scroll untouched.
        if (distance == 0) {

            return;
        }
        
        //Already running
        if (mIsRunning) {
            mDistance = distance;
            mX = x;
            mY = y;
            return;
        }

        // Removes any queued pass first, so only the post below is pending.
        startCommon();

        mDistance = distance;
        mX = x;
        mY = y;
        
        gallery.post(this); 
    }
    
    //stop() will end scrolling
    public void stop() {
        
        endScroll();
    }
}
