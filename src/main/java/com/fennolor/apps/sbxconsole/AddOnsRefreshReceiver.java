package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns REFRESH_VIEW broadcasts into the add-ons fragment's refresh message (8), which updates
 * both lists; it is registered in onResume and unregistered in onPause.
 */
class AddOnsRefreshReceiver extends BroadcastReceiver {
    final MainFragment owner;

    AddOnsRefreshReceiver(MainFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW".equals(intent.getAction())) {
            SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[mBroadcastListener] MainAddOnsFragment recv ACTION_REFRESH_VIEW.");
            if (owner.uiHandler != null) {
                owner.uiHandler.removeMessages(8);
                owner.uiHandler.sendEmptyMessage(8);
            }
        }
    }
}
