/*
 * Reacts to telephony call-state changes by writing the activity's isCallActive flag and adjusting
 * its firmware controls. While a call is off hook, the firmware menu item is disabled and faded,
 * and any open progress or firmware dialog is cancelled. Once the call ends, the item is restored.
 * The listener keeps no state of its own: every field it reads or writes belongs to the
 * SpeakerSettingsActivity passed to the constructor, so the activity's menu and dialog fields may
 * be null whenever a callback arrives.
 */
package com.fennolor.apps.sbxconsole;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Tracks the phone call state so firmware work is blocked while a call is in progress. The
 * isCallActive flag it sets is read by ToggleActionClickListener.
 */
class SpeakerSettingsPhoneCallStateListener extends PhoneStateListener {
    /**
     * Every callback reads and writes this activity's fields, so the listener must not outlive the
     * activity it was built with.
     */
    final SpeakerSettingsActivity activity;

    SpeakerSettingsPhoneCallStateListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any state value other than the three handled cases falls through the switch with no
        // effect.
        switch (state) {
            // Call ended: the firmware item becomes usable again. The null check covers the case
            // where the menu item has not been created yet.
            case TelephonyManager.CALL_STATE_IDLE:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[TELEPHONY_SERVICE] CALL_STATE_IDLE");
                // Cleared even when the menu item does not exist yet, so ToggleActionClickListener
                // sees the call as over whatever the UI state.
                activity.isCallActive = false;
                if (activity.firmwareUpdateItem != null) {
                    activity.firmwareUpdateItem.setEnabled(true);
                    // Alpha 1.0 restores the value the off-hook case lowers to 0.3. The two values
                    // must stay paired, or the item would stay faded after a call.
                    activity.firmwareUpdateItem.setAlpha(1.0f);
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[TELEPHONY_SERVICE] CALL_STATE_OFFHOOK");
                // Set before any null checks, so the flag is correct even if the menu item or the
                // dialogs have not been created.
                activity.isCallActive = true;
                // Firmware operations are blocked while a call is in progress
                if (activity.firmwareUpdateItem != null) {
                    activity.firmwareUpdateItem.setEnabled(false);
                    activity.firmwareUpdateItem.setAlpha(0.3f);
                }
                // cancel() rather than dismiss() fires any OnCancelListener attached to the
                // dialog, such as the ones that stop a check or upgrade. The field is then nulled
                // so nothing touches the closed dialog again.
                if (activity.progressDialog != null) {
                    activity.progressDialog.cancel();
                    // Nulling the field also lets a later off-hook callback skip this dialog
                    // instead of cancelling it twice.
                    activity.progressDialog = null;
                }
                if (activity.firmwareDialog != null) {
                    activity.firmwareDialog.cancel();
                    activity.firmwareDialog = null;
                }
                break;
            // Ringing only logs. The firmware item stays enabled until the call is answered.
            case TelephonyManager.CALL_STATE_RINGING:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[TELEPHONY_SERVICE] CALL_STATE_RINGING");
                break;
        }
    }
}
