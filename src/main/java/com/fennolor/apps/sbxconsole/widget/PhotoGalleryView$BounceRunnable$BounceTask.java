/*
 * Timer task that, on each tick of the Timer's background thread, posts the bounce runnable onto
 * its gallery's queue.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.TimerTask;

class PhotoGalleryView$BounceRunnable$BounceTask extends TimerTask {
    
    final PhotoGalleryView$BounceRunnable runnable;
    
    PhotoGalleryView$BounceRunnable$BounceTask(PhotoGalleryView$BounceRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.gallery.post(runnable);
    }
}
