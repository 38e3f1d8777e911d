/*
 * Broadcast receiver that answers the app's REFRESH_VIEW action by having the fragment first
 * update its enabled state and then reapply its selection; any other action is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the fragment is resumed. On a matching action it updates the enabled state
 * first, then syncs the selection with the device.
 */
class VoiceEffectSelectionRefreshReceiver extends BroadcastReceiver {
    private final VoiceEffectSelectionFragment fragment;

    VoiceEffectSelectionRefreshReceiver(final VoiceEffectSelectionFragment f) {
        super();

        fragment = f;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
            SbxLog.logDebug(VoiceEffectSelectionFragment.TAG,
                    "[mBroadcastListener] SelectionCrystalVoiceVoiceEffectFragment recv ACTION_REFRESH_VIEW.");

            fragment.updateEnabledState();
            // This comes after updateEnabledState, so reapplySelection sees the enabled state this
            // broadcast has just set.
            fragment.reapplySelection();
        }

    }
};
