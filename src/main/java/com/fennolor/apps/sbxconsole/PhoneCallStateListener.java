/*
 * Tracks phone call state for AddOnsDetailsActivity. Off-hook sets inCall, cancels running
 * operations and, if the bar is visible, queues a bar refresh (code 6). Idle clears inCall and
 * queues the same refresh. Ringing is only logged.
 */
package com.fennolor.apps.sbxconsole;

import android.telephony.PhoneStateListener;

class PhoneCallStateListener extends PhoneStateListener
{
    final AddOnsDetailsActivity activity;

    PhoneCallStateListener(AddOnsDetailsActivity addonsdetailsactivity)
    {
        super();
        activity = addonsdetailsactivity;
    }

    public void onCallStateChanged(int i, String s)
    {
        // The values follow TelephonyManager: 0 is idle, 1 ringing and 2 off-hook; any other value
        // returns without action.
        switch(i)
        {

        default:
            return;

        case 0: // '\0'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[TELEPHONY_SERVICE] CALL_STATE_IDLE");
            activity.inCall = false;

            // Pending code 6 messages are removed first, so quick state changes produce one
            // refresh.
            if (activity.barVisible && activity.uiHandler != null) {
                activity.uiHandler.removeMessages(6);
                activity.uiHandler.sendEmptyMessage(6);
            }

            break;
            
        case 1: // '\001'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[TELEPHONY_SERVICE] CALL_STATE_RINGING");
            break;

        case 2: // '\002'
            SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[TELEPHONY_SERVICE] CALL_STATE_OFFHOOK");
            activity.inCall = true;

            if(activity.barVisible && activity.uiHandler != null) {
                activity.uiHandler.removeMessages(6);
                activity.uiHandler.sendEmptyMessage(6);
            }

            activity.cancelOperations();

            break;

        }
    }
}
