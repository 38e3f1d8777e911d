/*
 * Reacts to telephony call-state changes on behalf of one MainFragment. It writes the fragment's
 * inCall flag, redraws its file list so rows can show the call state, and on an off-hook call also
 * stops the fragment's running tasks. Nothing is kept in this class besides the fragment
 * reference.
 */
package com.fennolor.apps.sbxconsole;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class MainPhoneCallStateListener extends PhoneStateListener {
    /**
     * Fixed at construction; every call-state change updates this same fragment.
     */
    final MainFragment fragment;

    MainPhoneCallStateListener(MainFragment fragment1) {
        super();
        fragment = fragment1;
    }

    /**
     * inCall goes true on OFFHOOK and false on IDLE; RINGING leaves it unchanged. The list is
     * refreshed so rows reflect the new inCall value.
     */
    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Any other state value matches no case and changes nothing, not even the log.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[TELEPHONY_SERVICE] CALL_STATE_IDLE");
                fragment.inCall = false;
                // The adapter can still be null before the fragment has built its list, so the
                // redraw is skipped then and the flag change alone takes effect.
                if (fragment.fileListAdapter != null) {
                    fragment.fileListAdapter.notifyDataSetChanged();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[TELEPHONY_SERVICE] CALL_STATE_OFFHOOK");
                fragment.inCall = true;
                if (fragment.fileListAdapter != null) {
                    fragment.fileListAdapter.notifyDataSetChanged();
                }
                // Running tasks are stopped only when a call goes off-hook; returning to IDLE does
                // not restart them.
                fragment.stopRunningTasks();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[TELEPHONY_SERVICE] CALL_STATE_RINGING");
                break;
        }
    }
}
