/*
 * The toggle reads ConsoleState.micMuteState at click time. The activity passed in is kept but
 * never read.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips the mic mute by writing the inverse of ConsoleState's current value.
 */
class MicMuteToggleClickListener implements android.view.View.OnClickListener {

   final ConsoleActivity activity;

   MicMuteToggleClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setMicMuted(!ConsoleState.micMuteState);
   }
}
