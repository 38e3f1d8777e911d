/*
 * Handles three broadcast actions for SpeakerSettingsActivity. A device refresh replaces any
 * pending handler message 1 with a new one. A notification refresh rebuilds the drawer items and
 * posts message 5. A close-app action is only logged. Other actions fall through every branch with
 * no effect.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SpeakerSettingsReceiver extends BroadcastReceiver {
	final SpeakerSettingsActivity activity;

	SpeakerSettingsReceiver(SpeakerSettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Device refresh command
		if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_DEVICE")) {
			SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity",
					"[mBroadcastListener] SpeakerSettingsActivity recv ACTION_REFRESH_DEVICE.");

			if (this.activity.handler != null) {
				this.activity.handler.removeMessages(1);
				this.activity.handler.sendEmptyMessage(1);
			}
		}
		// Notifications refresh command
		else if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_NOTIFICATION")) {
			SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity",
					"[mBroadcastListener] SpeakerSettingsActivity recv ACTION_REFRESH_NOTIFICATION.");

			// The drawer is rebuilt right away in onReceive, before message 5 is posted to the
			// handler.
			this.activity.refreshDrawerItems();

			if (this.activity.handler != null)
				this.activity.handler.sendEmptyMessage(5);
		}
		// App close command
		else if (action.equals("com.fennolor.apps.sbxconsole.action.CLOSE_APP")) {
			SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity",
					"[mBroadcastListener] SpeakerSettingsActivity recv ACTION_CLOSE_APP.");
		}
	}
}
