/*
 * Click handler that passes the inverse of ConsoleState.masterMuteState to
 * DeviceControl.setSpeakerMuted, so each click toggles muting.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ToggleFlagOneClickListener implements android.view.View.OnClickListener {
   final ConsoleActivity activity;

   ToggleFlagOneClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setSpeakerMuted(!ConsoleState.masterMuteState);
   }
}
