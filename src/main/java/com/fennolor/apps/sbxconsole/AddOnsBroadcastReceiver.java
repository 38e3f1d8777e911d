/*
 * Passes app-wide broadcast intents to the add-ons details screen. Each action string is matched
 * exactly, and a device refresh is forwarded as a handler message so the activity reacts on its
 * handler's thread.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens to broadcast events.
 * 
 * We receive broadcasts for:
 *   - ACTION_REFRESH_DEVICE		- posts a refresh message to the activity's handler.
 *   - ACTION_REFRESH_NOTIFICATION	- logged only.
 *   - ACTION_CLOSE_APP				- logged only.
 */
class AddOnsBroadcastReceiver extends BroadcastReceiver {
	final AddOnsDetailsActivity activity;
	
	AddOnsBroadcastReceiver(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE")) {
			SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[mBroadcastListener] AddOnsDetailsActivity recv ACTION_REFRESH_DEVICE.");
			
			// When uiHandler is null the refresh is dropped without notice.
			if (activity.uiHandler != null) {
				// Removing any queued message 7 first means a burst of refresh broadcasts leaves
				// at most one refresh pending.
				activity.uiHandler.removeMessages(7);
				activity.uiHandler.sendEmptyMessage(7);
			}
		} else if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION")) {
			SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[mBroadcastListener] AddOnsDetailsActivity recv ACTION_REFRESH_NOTIFICATION.");
		} else if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP")) {
			SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[mBroadcastListener] AddOnsDetailsActivity recv ACTION_CLOSE_APP.");
		}
	}
	
}
