/*
 * Runnable that marks the touched child as pressed when run, doing nothing if no view is recorded.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$PressRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$PressRunnable(PhotoGalleryView view) {
        gallery = view;
    }
    
    public void run() {
        if (gallery.mDownTouchView != null) {
            gallery.mDownTouchView.setPressed(true);
        }
    }
}
