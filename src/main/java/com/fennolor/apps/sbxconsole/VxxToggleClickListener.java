/*
 * Click listener that toggles the VXX selection: each click reads ConsoleState.vxxSelected and
 * passes its inverse to DeviceControl.setVxxSelected.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Flips the VXX selection by writing the inverse of ConsoleState's current value.
 */
class VxxToggleClickListener implements android.view.View.OnClickListener {

   final ConsoleActivity activity;

   VxxToggleClickListener(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      DeviceControl.setVxxSelected(!ConsoleState.vxxSelected);
   }
}
