package com.fennolor.apps.sbxconsole;

/**
 * Invalidates the activity's options menu when run through uiHandler.
 */
class InvalidateMenuRunnable2 implements Runnable {
   final ConsoleStatusCallback owner;

   InvalidateMenuRunnable2(ConsoleStatusCallback owner) {
      this.owner = owner;
   }

   public void run() {
      this.owner.activity.invalidateOptionsMenu();
   }
}
