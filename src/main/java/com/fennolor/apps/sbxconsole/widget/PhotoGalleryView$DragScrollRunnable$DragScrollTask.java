/*
 * Timer task that posts the drag scroll runnable to its gallery's queue on each tick, moving the
 * work off the Timer thread.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.TimerTask;

class PhotoGalleryView$DragScrollRunnable$DragScrollTask extends TimerTask {
    
    final PhotoGalleryView$DragScrollRunnable runnable;
    
    PhotoGalleryView$DragScrollRunnable$DragScrollTask(PhotoGalleryView$DragScrollRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        
        runnable.gallery.post(runnable);
    }
}
