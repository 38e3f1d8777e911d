package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips flagFour by writing the inverse of ConsoleState's current value.
 */
class ToggleFlagFourClickListener implements android.view.View.OnClickListener {

   final ConsoleActivity activity;

   ToggleFlagFourClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setFlagFour(!ConsoleState.vxxSelected);
   }
}
