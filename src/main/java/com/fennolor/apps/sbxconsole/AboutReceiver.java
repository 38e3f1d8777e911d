/*
 * Receives app broadcasts for the About screen and turns each one into UI work on its
 * AboutActivity. A device refresh replaces any pending message 1 on the activity's UI handler with
 * a fresh one. A notification refresh rebuilds the drawer items, and a close request is only
 * logged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver class that routes messages to the About UI.
 *
 */
class AboutReceiver extends BroadcastReceiver
{
    final AboutActivity activity;

    AboutReceiver(AboutActivity a)
    {
        activity = a;

        return;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action;

        action = intent.getAction();

        if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE")) {
            SbxLog.logDebug("SbxConsole.AboutActivity", "[mBroadcastListener] AboutActivity recv ACTION_REFRESH_DEVICE.");

            // If the activity has no handler yet, the refresh is dropped. Removing before sending
            // leaves exactly one queued message 1 after each broadcast, however many arrive in a
            // burst.
            if (activity.uiHandler != null) {
                activity.uiHandler.removeMessages(1);
                activity.uiHandler.sendEmptyMessage(1);
            }
        } else if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION")) {
            SbxLog.logDebug("SbxConsole.AboutActivity", "[mBroadcastListener] AboutActivity recv ACTION_REFRESH_NOTIFICATION.");

            activity.updateDrawerItems();
        } else if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP")) {
            SbxLog.logDebug("SbxConsole.AboutActivity", "[mBroadcastListener] AboutActivity recv ACTION_CLOSE_APP.");
        }

        return;
    }
}
