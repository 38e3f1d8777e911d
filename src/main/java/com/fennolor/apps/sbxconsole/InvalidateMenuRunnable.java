/*
 * Runs invalidateOptionsMenu on the callback's activity, so the options menu is rebuilt whenever
 * this Runnable executes.
 */
package com.fennolor.apps.sbxconsole;

class InvalidateMenuRunnable implements Runnable {
    final AddOnsCallback callback;

    InvalidateMenuRunnable(AddOnsCallback addonscallback) {
        callback = addonscallback;
    }

    public void run() {
        callback.activity.invalidateOptionsMenu();
    }
}
