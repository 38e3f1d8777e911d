/*
 * Runs the sound mode fragment's periodic refresh. Each message 1 redraws the fragment's adapters
 * and, while refreshScheduled is set, queues the next message 1 on the fragment's handler. The
 * handler only reschedules itself, so something else must send the first message to start the
 * loop.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;

/**
 * Drives the periodic refresh. Only message 1 is handled.
 */
class SpeakerSoundModeRefreshHandler extends Handler {
    final SpeakerSoundModeFragment owner;

    SpeakerSoundModeRefreshHandler(SpeakerSoundModeFragment parent) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so this object
        // must be created on a thread that has one, normally the main thread.
        super();
        owner = parent;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            // The refresh runs before rescheduling, so if refreshAdapters throws, the next message
            // is never queued and the loop ends.
            case 1: // MSG_REFRESH

                SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[MSG_REFRESH]");

                // update screen
                owner.refreshAdapters();

                // reschedule while the refresh flag is set
                if (owner.handler != null) {
                    // Queued duplicates are dropped, so at most one refresh is pending at a time.
                    owner.handler.removeMessages(1); // MSG_REFRESH
                    if (owner.refreshScheduled) {
                        // The refresh repeats every 1600 ms while refreshScheduled stays true.
                        // Clearing the flag stops the loop after the next run.
                        owner.handler.sendEmptyMessageDelayed(1, 1600);
                    }
                }

                // Rescheduling goes through owner.handler, not necessarily this object. If that
                // field is null, the loop stops after this run even with refreshScheduled set.
                break;

            // Any other message code is ignored and never rescheduled.
            default: break;
        }
    }
}
