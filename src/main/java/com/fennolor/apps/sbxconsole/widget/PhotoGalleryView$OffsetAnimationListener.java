/*
 * Listens for the end of a child's offset animation during a delete and posts a runnable that
 * moves the child by offset pixels. Like the delete listener, each end decrements the gallery's
 * shared mDeleteAnimationCallbackCount. Whichever animation ends last applies the saved selected
 * and first positions and posts the pending delete callback once.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.view.View;
import android.view.animation.Animation;

class PhotoGalleryView$OffsetAnimationListener implements Animation.AnimationListener {
    
    final View child;
    final PhotoGalleryView gallery;
    final int offset;
    
    PhotoGalleryView$OffsetAnimationListener(PhotoGalleryView view, View child, int offset) {
        gallery = view;
        this.child = child;
        this.offset = offset;
    }
    
    @Override public void onAnimationStart(Animation animation) {}
    
    @Override
    public void onAnimationEnd(Animation animation) {
        
        //  Offset the child once the animation has completed
        gallery.post(new PhotoGalleryView$OffsetAnimationListener$OffsetRunnable(this));
        
        gallery.mDeleteAnimationCallbackCount--;   //  Decrements callback count every time an animation has completed
        
        // Zero or below means every counted animation has ended; e.g. starting from a count of 3,
        // the third end runs this block.
        if (gallery.mDeleteAnimationCallbackCount <= 0) {
            
            if (gallery.mDeleteAnimationNewPos != gallery.mSelectedPosition) {
                gallery.mSelectedPosition = gallery.mDeleteAnimationNewPos;
                gallery.mNextSelectedPosition = gallery.mDeleteAnimationNewPos;
            }
            
            if (gallery.mDeleteAnimationNewFirstPos != gallery.mFirstPosition) {
                gallery.mFirstPosition = gallery.mDeleteAnimationNewFirstPos;
            }
            
            if (gallery.mDeleteAnimationCallback != null) {
                gallery.post(gallery.mDeleteAnimationCallback);
                gallery.mDeleteAnimationCallback = null;
            }
        }
        
    }
    @Override public void onAnimationRepeat(Animation animation) {}
}
