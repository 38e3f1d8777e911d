/*
 * Listens for the REFRESH_VIEW broadcast and has the roar fragment redo its list dimming and then
 * its stored selection; broadcasts with any other action are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The owner is fixed at construction, so each receiver instance only ever refreshes the one
 * fragment it was built for.
 */
class SelectionSpeakerRoarRefreshReceiver extends BroadcastReceiver
{
	final SelectionSpeakerRoarFragment owner;
	
	/**
	 * Keeps a strong reference to the fragment for as long as the receiver is registered.
	 */
	SelectionSpeakerRoarRefreshReceiver(SelectionSpeakerRoarFragment owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Refreshes dimming first, then re-reads the stored card so the checked item matches it.
		if (intent.getAction().equals
				("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
        	SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[mBroadcastListener] SelectionSpeakerRoarFragment recv ACTION_REFRESH_VIEW.");
			// update views to reflect current master state
			owner.updateListAlpha();
			owner.restoreSelection();
		}
	}
}
