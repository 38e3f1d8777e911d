/*
 * Runnable that stops the gallery's fling without snapping items into slots, because it passes
 * false.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$StopFlingRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$StopFlingRunnable(PhotoGalleryView view) {
        gallery = view;
    }
    
    public void run() {
       gallery.mFlingRunnable.stop(false);
    }
}
