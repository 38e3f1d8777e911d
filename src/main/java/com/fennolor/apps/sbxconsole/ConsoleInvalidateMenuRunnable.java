/*
 * Holds the callback whose activity it targets; each run makes that activity rebuild its options
 * menu.
 */
package com.fennolor.apps.sbxconsole;

/**
 * Invalidates the activity's options menu when run through uiHandler.
 */
class ConsoleInvalidateMenuRunnable implements Runnable {
   final ConsoleStatusCallback owner;

   ConsoleInvalidateMenuRunnable(ConsoleStatusCallback owner) {
      this.owner = owner;
   }

   public void run() {
      this.owner.activity.invalidateOptionsMenu();
   }
}
