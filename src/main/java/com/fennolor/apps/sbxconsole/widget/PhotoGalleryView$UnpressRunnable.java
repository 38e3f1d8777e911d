/*
 * Runnable that calls the gallery's dispatchUnpress when run, so an unpress can be posted for
 * later.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$UnpressRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$UnpressRunnable(PhotoGalleryView view) {
        gallery = view;
    }
    
    public void run() {
        
        gallery.dispatchUnpress();
    }
}
