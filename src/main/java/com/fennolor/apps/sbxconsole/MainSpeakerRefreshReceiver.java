/*
 * Rebuilds MainSpeakerFragment's list when the refresh-view broadcast arrives. It logs the action
 * and hands the work to the fragment's refreshList, holding no state of its own.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MainSpeakerRefreshReceiver
extends BroadcastReceiver
{
    /**
     * Fixed at construction, so every matching broadcast rebuilds this same fragment's list.
     */
    final MainSpeakerFragment owner;
    
    MainSpeakerRefreshReceiver(MainSpeakerFragment fragment) {
        super();
        this.owner = fragment;
    }
    
    public void onReceive(Context context, Intent intent)
    {
        // Only the refresh action rebuilds the list. The receiver is registered without a Handler,
        // so this runs on the main thread.
        if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
            SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[mBroadcastListener] MainSpeakerFragment recv ACTION_REFRESH_VIEW.");
            this.owner.refreshList();
        }
    }
}
