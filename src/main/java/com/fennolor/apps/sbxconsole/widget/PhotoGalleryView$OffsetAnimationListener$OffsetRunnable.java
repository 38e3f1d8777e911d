/*
 * Runnable that shifts the listener's child horizontally by the listener's offset, using
 * offsetLeftAndRight; it is posted once the offset animation ends.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$OffsetAnimationListener$OffsetRunnable implements Runnable {
    
    final PhotoGalleryView$OffsetAnimationListener listener;
    
    PhotoGalleryView$OffsetAnimationListener$OffsetRunnable(PhotoGalleryView$OffsetAnimationListener listener) {
        this.listener = listener;
    }
    
    public void run() {
        listener.child.offsetLeftAndRight(listener.offset);
    }
}
