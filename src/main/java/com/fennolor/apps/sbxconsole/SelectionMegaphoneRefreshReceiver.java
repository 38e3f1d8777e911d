/*
 * Re-applies SelectionMegaphoneFragment's state when the app's REFRESH_VIEW broadcast arrives,
 * calling updatePanelVisibility and then restoreSelection on the fragment it was built with.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the Refresh View intent
 */
class SelectionMegaphoneRefreshReceiver extends BroadcastReceiver {
	private final SelectionMegaphoneFragment SelectionMegaphoneFragment;

	SelectionMegaphoneRefreshReceiver(SelectionMegaphoneFragment selectionMegaphoneVoiceEffectFragment) {
		SelectionMegaphoneFragment = selectionMegaphoneVoiceEffectFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Re-reads the panel enabled state before re-applying the stored selection, which is
		// applied without being stored as the preset again.
		if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
			// Any other action is ignored, and the receiver keeps no state besides the fragment
			// reference.
			SbxLog.logDebug("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[mBroadcastListener] SelectionMegaphoneVoiceEffectFragment recv ACTION_REFRESH_VIEW.");
			SelectionMegaphoneFragment.updatePanelVisibility();
			SelectionMegaphoneFragment.restoreSelection();
		}
	}
}
