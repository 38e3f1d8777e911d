/*
 * Listens for the end of an item's delete animation, hides that child and posts its detachment
 * from the gallery. Every end decrements the gallery's shared mDeleteAnimationCallbackCount, which
 * the offset listener also decrements. Whichever animation ends last commits the new selected and
 * first positions and posts the pending delete callback.
 */
package com.fennolor.apps.sbxconsole.widget;

import android.view.View;
import android.view.animation.Animation;

class PhotoGalleryView$DeleteAnimationListener implements Animation.AnimationListener {
    
    final View child;
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$DeleteAnimationListener(PhotoGalleryView view, View child) {
        gallery = view;
        this.child = child;
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        child.setVisibility(View.INVISIBLE);
        
        //  Remove the view from the parent layout after the animation has finished
        gallery.post(new PhotoGalleryView$DeleteAnimationListener$DetachRunnable(this));
        
        gallery.mDeleteAnimationCallbackCount--;   //  Decrements callback count every time an animation has completed
        
        // When the count reaches zero or below, the positions recorded for after the delete are
        // applied.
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
                // Cleared after posting, so a later end that still finds the count at or below
                // zero does not post it again.
                gallery.mDeleteAnimationCallback = null;
            }
        }
        
    }
    @Override public void onAnimationRepeat(Animation animation) {}
    @Override public void onAnimationStart(Animation animation) {}
}
