/*
 * Timer task that posts the fling runnable to its gallery's queue on every Timer tick.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.TimerTask;

class PhotoGalleryView$FlingRunnable$FlingTask extends TimerTask {
    
    final PhotoGalleryView$FlingRunnable runnable;
    
    PhotoGalleryView$FlingRunnable$FlingTask(PhotoGalleryView$FlingRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        
        runnable.gallery.post(runnable);
    }
}
