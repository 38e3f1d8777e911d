/*
 * When run, makes the owner callback's activity invalidate its options menu, so that the menu is
 * rebuilt.
 */
package com.fennolor.apps.sbxconsole;

class AboutInvalidateMenuRunnable implements Runnable {

    final AboutCallback owner;

    AboutInvalidateMenuRunnable(AboutCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.invalidateOptionsMenu();
    }
}
