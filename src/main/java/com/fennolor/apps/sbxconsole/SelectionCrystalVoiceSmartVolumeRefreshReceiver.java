/*
 * Reacts to the REFRESH_VIEW broadcast by updating the Smart Volume fragment it was constructed
 * with. This class does not register itself; whoever owns it must register it with an action
 * filter before it can receive anything.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On REFRESH_VIEW, updates the enabled state first, then reselects the stored state without
 * reapplying near/far.
 */
class SelectionCrystalVoiceSmartVolumeRefreshReceiver extends BroadcastReceiver {
	final SelectionCrystalVoiceSmartVolumeFragment fragment;

	SelectionCrystalVoiceSmartVolumeRefreshReceiver(SelectionCrystalVoiceSmartVolumeFragment selectionFragment2) {
		fragment = selectionFragment2;
	}

	@Override
    public void onReceive( Context context, Intent intent )
	{
        // The action is compared by string equality. Any other action delivered to this receiver
        // is ignored without logging.
        if( intent.getAction().equals( "com.fennolor.apps.sbxconsole.action.REFRESH_VIEW" ) )
        {     
			SbxLog.logDebug( SelectionCrystalVoiceSmartVolumeFragment.TAG, "[mBroadcastListener] SelectionCrystalVoiceSmartVolumeFragment recv ACTION_REFRESH_VIEW." );
            fragment.updateInteractiveState();
            fragment.restoreSelection();
        }
    }
}
