/*
 * Listens for the app's REFRESH_VIEW broadcast and, on receiving it, updates the fragment's
 * dimming and then redraws its adapters. It gives an immediate refresh on demand, alongside the
 * timed one driven by SpeakerSoundModeRefreshHandler.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver to listen to the refresh view broadcast.
 */
class SpeakerSoundModeRefreshReceiver extends BroadcastReceiver {
    final SpeakerSoundModeFragment owner;

    /**
     * Stores the fragment whose updateDimming and refreshAdapters are called on each matching
     * broadcast.
     */
    SpeakerSoundModeRefreshReceiver(SpeakerSoundModeFragment parent) {
        super();
        owner = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only REFRESH_VIEW is handled. Dimming is updated before the adapters so the opacity
        // matches the power state when the selection changes.
        if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
            SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[mBroadcastListener] SelectionSpeakerSoundModeFragment recv ACTION_REFRESH_VIEW.");

            // update power state
            owner.updateDimming();

            // This is the same redraw the periodic handler performs, so a broadcast updates the
            // screen at once rather than waiting up to 1600 ms for the next timed run.
            owner.refreshAdapters();
        }
    }
}
