/*
 * Reacts to the REFRESH_VIEW broadcast by re-applying the smart volume fragment's enabled alpha
 * and then its stored selection, so dimming and the checked card follow current state; any other
 * action is ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SelectionSpeakerSmartVolumeRefreshReceiver extends BroadcastReceiver {
  /**
   * Same tag as the fragment, so receiver lines appear among the fragment's own log output.
   */
  private static final String TAG = "SbxConsole.SelectionSpeakerSmartVolumeFragment";
  
  final SelectionSpeakerSmartVolumeFragment owner;

  SelectionSpeakerSmartVolumeRefreshReceiver(SelectionSpeakerSmartVolumeFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // ///////////////////////////////////////////////////////////////////////
    // / REFRESH VIEW
    // ///////////////////////////////////////////////////////////////////////
    if (action.equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW")) {
      SbxLog.logDebug(TAG,
          "[mBroadcastListener] SelectionSpeakerSmartVolumeFragment recv ACTION_REFRESH_VIEW.");
      this.owner.applyEnabledAlpha();
      this.owner.restoreSelection();
    }
  }
  
}
