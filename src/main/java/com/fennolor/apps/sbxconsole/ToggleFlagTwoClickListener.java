package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips flagTwo by writing the inverse of ConsoleState's current value.
 */
class ToggleFlagTwoClickListener implements android.view.View.OnClickListener {

   final ConsoleActivity activity;

   ToggleFlagTwoClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setFlagTwo(!ConsoleState.micMuteState);
   }
}
