/*
 * Keeps the Crystal Voice focus selection in step by re-running the fragment's syncSelection on a
 * timer. Each message with code 1 resyncs once, then reposts itself 1600 ms later while the
 * fragment's refreshPending flag is set. Nothing here sends the first message, so the loop starts
 * only when some caller posts code 1. It stops after the pass that finds refreshPending false or
 * the fragment's handler null.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

// Handler
class SelectionCrystalVoiceVoiceFocusRefreshHandler extends Handler {
    /**
     * Runs a periodic resync of the selection on the fragment's handler thread.
     */
    final SelectionCrystalVoiceVoiceFocusFragment selectionFragment;
    
    /**
     * The no-argument Handler constructor binds to the looper of the creating thread, so every
     * refresh runs on that thread.
     */
    SelectionCrystalVoiceVoiceFocusRefreshHandler(SelectionCrystalVoiceVoiceFocusFragment selectionFragment) {
        super();
        this.selectionFragment = selectionFragment;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // MSG_REFRESH
            case 1:
                {
                    SbxLog.logDebug(SelectionCrystalVoiceVoiceFocusFragment.TAG, "[MSG_REFRESH]");
                    
                    // ## Re-synchronize effectsenabled ##
                    this.selectionFragment.syncSelection();
                    
                    // Repeat
                    if (this.selectionFragment.handler != null) {
                        // Keeps at most one refresh pending. It repeats every 1600 ms only while
                        // refreshPending is true, and onStop or onDestroy removes it.
                        this.selectionFragment.handler.removeMessages(1);
                        
                        if (this.selectionFragment.refreshPending)
                            this.selectionFragment.handler.sendEmptyMessageDelayed(1, 1600);
                    }
                    
                    break;
                }
            default:
                break;
        }
    }
}
