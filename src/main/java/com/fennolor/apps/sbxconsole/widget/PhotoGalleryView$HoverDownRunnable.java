/*
 * Runnable that calls the gallery's performHoverDown when run, so a hover-down can be queued or
 * delayed.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$HoverDownRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$HoverDownRunnable(PhotoGalleryView view) {
        gallery = view;
    }

    @Override
    public void run() {
        gallery.performHoverDown();
    }
}
