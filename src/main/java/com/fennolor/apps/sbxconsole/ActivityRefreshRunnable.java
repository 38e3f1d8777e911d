/*
 * Runnable that, when posted, makes the console activity refresh its action bar titles.
 */
package com.fennolor.apps.sbxconsole;

class ActivityRefreshRunnable implements Runnable {
   final ConsoleActivity activity;

   ActivityRefreshRunnable(ConsoleActivity activity) {
      this.activity = activity;
   }

   public void run() {
      this.activity.updateActionBarTitles();
   }
}
