/*
 * Timer task that, on each Timer tick, posts the hover scroll runnable so it runs on the gallery's
 * queue instead of the Timer thread.
 */
package com.fennolor.apps.sbxconsole.widget;

import java.util.TimerTask;

class PhotoGalleryView$HoverScrollRunnable$HoverScrollTask extends TimerTask {
    
    final PhotoGalleryView$HoverScrollRunnable runnable;
    
    PhotoGalleryView$HoverScrollRunnable$HoverScrollTask(PhotoGalleryView$HoverScrollRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        
        runnable.gallery.post(runnable);
    }
}
