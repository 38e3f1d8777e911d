/*
 * Runnable that wakes the gallery's scroll bars and invalidates the view so they are redrawn.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$ScrollBarsRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$ScrollBarsRunnable(PhotoGalleryView view) {
        gallery = view;
    }
    
    public void run() {
        gallery.awakenScrollBars();
        gallery.invalidate();
    }
}
