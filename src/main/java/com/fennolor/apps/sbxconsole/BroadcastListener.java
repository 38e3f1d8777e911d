/*
 * Receives the refresh broadcast that MainCrystalVoiceFragment registers in onResume, and makes
 * that fragment re-evaluate its list view; intents with any other action are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BroadcastListener extends BroadcastReceiver {
	final MainCrystalVoiceFragment owner;
	BroadcastListener(MainCrystalVoiceFragment owner) {
		super();
		this.owner = owner;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
			SbxLog.logDebug(MainCrystalVoiceFragment.TAG, "[mBroadcastListener] MainCrystalVoiceFragment recv ACTION_REFRESH_VIEW.");
			owner.refreshListAdapter();
		}
	}
}
