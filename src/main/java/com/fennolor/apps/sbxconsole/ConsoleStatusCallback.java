/*
 * Turns device status callbacks into UI work for the console activity. A selection change becomes
 * a REFRESH_VIEW broadcast; error, progress, profile and hardware button events become uiHandler
 * messages, with queued copies removed first so only the latest is pending. Settings updates post
 * a ConsoleInvalidateMenuRunnable.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class ConsoleStatusCallback extends AboutEventListener {

   final ConsoleActivity activity;

   ConsoleStatusCallback(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void onUpdateSelection() {
      Intent refreshIntent = new Intent();
      // setPackage limits the broadcast to receivers in this app's package.
      refreshIntent.setPackage(this.activity.getPackageName());
      refreshIntent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
      this.activity.sendBroadcast(refreshIntent);
   }

   public void onError(int error) {
      SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[onError]");
      // Only error 0 is handled. It drops queued screens 10 to 12 and poll message 9, then shows
      // no-SBX (11) in state 0 or bluetoothOfflineMode, nothing more in state 1, and the Bluetooth
      // error screen (12) otherwise.
      if (error == 0 && this.activity.uiHandler != null) {
         this.activity.uiHandler.removeMessages(10);
         this.activity.uiHandler.removeMessages(11);
         this.activity.uiHandler.removeMessages(12);
         if (ConsoleState.connectionState == 0 || this.activity.bluetoothOfflineMode) {
            this.activity.uiHandler.removeMessages(9);
            this.activity.uiHandler.sendEmptyMessage(11);
         } else if (ConsoleState.connectionState == 1) {
            this.activity.uiHandler.removeMessages(9);
         } else {
            this.activity.uiHandler.removeMessages(9);
            this.activity.uiHandler.sendEmptyMessage(12);
         }
      }

   }

   public void onProgressUpdated(boolean visible, boolean indeterminate, int progress) {
      // Requests with visible false hide the spinner. Indeterminate progress shows the spinner, and
      // determinate progress hides it.
      if (visible && indeterminate) {
         if (this.activity.uiHandler != null) {
            // Both 19 and 20 are removed before sending, so the last call decides the spinner's
            // state.
            this.activity.uiHandler.removeMessages(19);
            this.activity.uiHandler.removeMessages(20);
            this.activity.uiHandler.sendEmptyMessage(19);
         }
      } else if (this.activity.uiHandler != null) {
         this.activity.uiHandler.removeMessages(19);
         this.activity.uiHandler.removeMessages(20);
         this.activity.uiHandler.sendEmptyMessage(20);
      }

   }

   public void onUpdateProfiles() {
      if (this.activity.uiHandler != null) {
         // Replacing any queued 18 means repeated profile updates trigger one sync and redraw.
         this.activity.uiHandler.removeMessages(18);
         this.activity.uiHandler.sendEmptyMessage(18);
      }

   }

   public void onUpdateHwButton() {
      if (this.activity.uiHandler != null) {
         this.activity.uiHandler.removeMessages(15);
         this.activity.uiHandler.sendEmptyMessage(15);
      }

   }

   public void onUpdateSettings() {
      if (this.activity.uiHandler != null) {
         this.activity.uiHandler.post(new ConsoleInvalidateMenuRunnable(this));
      }

   }
}
