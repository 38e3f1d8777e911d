/*
 * Forwards the REFRESH_VIEW broadcast to the fragment's refreshList; the fragment registers this
 * receiver in onResume and unregisters it in onPause.
 */
package com.fennolor.apps.sbxconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver
  extends BroadcastReceiver
{
  final MainMegaphoneFragment hostFragment;
  
  RefreshReceiver(MainMegaphoneFragment refresh)
  {
    this.hostFragment = refresh;
  }
  
  public void onReceive(Context context, Intent intent)
  {
    // Any other action is ignored.
    if (intent.getAction().equals("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW"))
    {
      SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[mBroadcastListener] MainMegaphoneFragment recv ACTION_REFRESH_VIEW.");
      this.hostFragment.refreshList();
      return;
    }
  }
}
