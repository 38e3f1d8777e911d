/*
 * Marks the owning slider as pressed, stops its parent intercepting the gesture, redraws the
 * highlight and reports onTouchDown; ACTION_DOWN runs it directly or posts it delayed.
 */
package com.fennolor.apps.sbxconsole.widget;

class TouchDownRunnable implements Runnable {
    private final SlideSeekBarView owner;

    TouchDownRunnable(SlideSeekBarView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mIsTouchDown = true;
        owner.attemptClaimDrag();
        owner.drawSeekBar();
        owner.invalidate();

        if (owner.mOnSeekBarChangeListener != null) {
            owner.mOnSeekBarChangeListener.onTouchDown(owner);
        }
    }
}
