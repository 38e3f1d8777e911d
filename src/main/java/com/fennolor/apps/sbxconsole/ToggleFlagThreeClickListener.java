/*
 * Click handler on the console screen that toggles power by passing the inverse of
 * ConsoleState.sbxButtonState to DeviceControl.setPower.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ToggleFlagThreeClickListener implements android.view.View.OnClickListener {

   final ConsoleActivity activity;

   ToggleFlagThreeClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setPower(!ConsoleState.sbxButtonState);
   }
}
