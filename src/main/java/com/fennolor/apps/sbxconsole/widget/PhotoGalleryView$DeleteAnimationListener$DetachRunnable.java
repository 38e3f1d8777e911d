/*
 * Runnable that detaches the listener's child from the gallery; the delete listener posts it after
 * that child's animation ends.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$DeleteAnimationListener$DetachRunnable implements Runnable {
    
    final PhotoGalleryView$DeleteAnimationListener listener;
    
    PhotoGalleryView$DeleteAnimationListener$DetachRunnable(PhotoGalleryView$DeleteAnimationListener listener) {
        this.listener = listener;
    }
    
    public void run() {      
        listener.gallery.detachViewFromParent(listener.child);
    }
}
