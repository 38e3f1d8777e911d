/*
 * Handler for the Turn On button set up by ConsoleHandler's off screen. It powers the device on
 * through DeviceControl, then has the activity refresh its sync state.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class TurnOnClickListener implements android.view.View.OnClickListener {

   final ConsoleHandler handler;

   TurnOnClickListener(ConsoleHandler handler) {
      this.handler = handler;
   }

   public void onClick(View v) {
      DeviceControl.setPoweredOn(this.handler.activity.context, true);
      this.handler.activity.refreshSyncState();
   }
}
