/*
 * Refreshes SelectionCrystalVoiceVoiceFocusFragment when the app broadcasts its REFRESH_VIEW
 * action: the receiver has the fragment update its dimming, then resync its selection, both as
 * direct calls on the fragment it was built with. It keeps no state of its own besides that
 * fragment reference.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Event receiver
class SelectionCrystalVoiceVoiceFocusRefreshReceiver extends BroadcastReceiver {
    /**
     * Listens for the app's refresh-view broadcast while the fragment is resumed and updates the
     * dimming and selection.
     */
    final SelectionCrystalVoiceVoiceFocusFragment selectionFragment;
    
    SelectionCrystalVoiceVoiceFocusRefreshReceiver(SelectionCrystalVoiceVoiceFocusFragment selectionFragment) {
        super();
        this.selectionFragment = selectionFragment;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Any other action reaching this receiver is ignored and leaves the fragment untouched.
        if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
            {
                // Debug
                SbxLog.logDebug(SelectionCrystalVoiceVoiceFocusFragment.TAG, "[mBroadcastListener] SelectionCrystalVoiceVoiceFocusFragment recv ACTION_REFRESH_VIEW.");
                
                // Apply compatible selection
                this.selectionFragment.updateDimming();
                // Runs after updateDimming so the resynced selection lands on views already set to
                // the right alpha.
                this.selectionFragment.syncSelection();
            }
        }
    }
}
