/*
 * Runnable that MainFragment can post to show one toast. The host context is read only when run
 * executes, so the toast uses whatever context the fragment holds at that moment.
 */
package com.fennolor.apps.sbxconsole;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Runnable that shows a toast at the top of the screen, yOffset pixels down, with a custom
 * background.
 */
class MainToastRunnable implements Runnable {
        final MainFragment owner;

        final String message;
        /**
         * Passed unchanged to Toast.makeText, which takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
         */
        final int duration;
        /**
         * Vertical distance in pixels from the top edge, used with Gravity.TOP below.
         */
        final int yOffset;

        MainToastRunnable(MainFragment owner, String message, int duration, int yOffset) {
            this.owner = owner;
            this.message = message;
            this.duration = duration;
            this.yOffset = yOffset;
        }

        public void run() {
            try {
                Toast toast = Toast.makeText(owner.getHostContext(), message, duration);
                // getView() can return null for text toasts on newer Android versions; the
                // exception is caught and no toast shows.
                toast.getView().setBackgroundResource(R.drawable.toast_bg);
                toast.setGravity(Gravity.TOP, 0, yOffset);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
