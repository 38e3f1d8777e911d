/*
 * Runnable that unpresses the gallery and clears mIsSelectHighlighting; the item click runnable
 * schedules it three seconds after a handled click.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$UnhighlightRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$UnhighlightRunnable(PhotoGalleryView view) {
        gallery = view;
    }

    @Override
    public void run() {

        gallery.dispatchUnpress();
        gallery.mIsSelectHighlighting = false;
        
    }
}
