/*
 * Turns media-store change notifications into a rescan request for MainFragment. Each change
 * queues message 5 on the fragment's uiHandler, where the actual query runs.
 */
package com.fennolor.apps.sbxconsole;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the phone's media files while the add-ons fragment is resumed. A change queries the
 * available add-on files again (message 5).
 */
class MediaContentObserver extends ContentObserver {
    final MainFragment owner;

    MediaContentObserver(MainFragment owner, Handler handler) {
        // The handler passed here is the thread that onChange is delivered on.
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onChange(boolean selfChange) {
        SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[onChange] media content changed.");
        if (owner.getHostContext() != null && owner.uiHandler != null) {
            // Removing any pending 5 before sending a new one folds a burst of change
            // notifications into a single rescan.
            owner.uiHandler.removeMessages(5);
            owner.uiHandler.sendEmptyMessage(5);
        }
    }
}
