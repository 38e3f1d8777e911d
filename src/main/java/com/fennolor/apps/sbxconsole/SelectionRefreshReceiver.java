/*
 * Relays the REFRESH_VIEW broadcast to a SelectionFragment: updateDimState runs first so dimming
 * follows the device state, then applySelection re-checks the current card. Other actions are
 * ignored, and the fragment registers this receiver only while resumed.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SelectionRefreshReceiver extends BroadcastReceiver {

	final SelectionFragment selectionFragment;

	SelectionRefreshReceiver(SelectionFragment sf) {
		selectionFragment = sf;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
            SbxLog.logDebug(SelectionFragment.TAG, "[mBroadcastListener] SelectionCrystalVoiceMicBeamFragment recv ACTION_REFRESH_VIEW.");
			selectionFragment.updateDimState();
            selectionFragment.applySelection();
		}
	}
}
