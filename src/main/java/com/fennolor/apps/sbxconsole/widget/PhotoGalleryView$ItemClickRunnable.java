/*
 * Performs an item click for the touched view and position, then manages the highlight. A handled
 * click keeps the highlight and schedules an unhighlight; an unhandled one clears it.
 */
package com.fennolor.apps.sbxconsole.widget;

class PhotoGalleryView$ItemClickRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$ItemClickRunnable(PhotoGalleryView view) {
        gallery = view;
    }

    @Override
    public void run() {

        if (gallery.performItemClick(gallery.mDownTouchView, gallery.mDownTouchPosition, gallery.mAdapter.getItemId(gallery.mDownTouchPosition))) {
            
            gallery.postDelayed(gallery.mUnhighlightRunnable, 3000L);    //  Unpress after 3 seconds
            gallery.mIsSelectHighlighting = true;
        } else {
            
            // An unhandled click with no highlight showing cancels queued highlight changes and
            // unpresses now; the flag is cleared either way.
            if (!gallery.mIsSelectHighlighting) {
                
                gallery.removeCallbacks(gallery.mHighlightRunnable);
                gallery.removeCallbacks(gallery.mUnhighlightRunnable);
                
                gallery.dispatchUnpress();
            }
            gallery.mIsSelectHighlighting = false;
        }
    }
}
