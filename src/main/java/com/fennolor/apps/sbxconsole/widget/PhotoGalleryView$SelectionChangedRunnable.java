package com.fennolor.apps.sbxconsole.widget;

/**
 * A Runnable that clears the selection suppression and runs the selection changed callback.
 */
class PhotoGalleryView$SelectionChangedRunnable implements Runnable {
    
    final PhotoGalleryView gallery;
    
    PhotoGalleryView$SelectionChangedRunnable(PhotoGalleryView view) {
        gallery = view;
    }
    
    /**
     * The suppression flag is cleared before selectionChanged runs, so the callback sees selection
     * changes as no longer suppressed.
     */
    public void run() {
        // Unsuppress selection.
        gallery.mSuppressSelectionChanged = false;
        
        // Run the selection changed callback now.
        gallery.selectionChanged();
    }
}
