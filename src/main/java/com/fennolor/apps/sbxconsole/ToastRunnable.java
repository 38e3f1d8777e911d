/*
 * Shows a toast with the given message and duration, drawn with the toast_bg background and placed
 * at the top of the screen, yOffset pixels down. Any exception while styling or showing it is
 * printed, and no toast appears.
 */
package com.fennolor.apps.sbxconsole;

import android.view.Gravity;
import android.widget.Toast;

class ToastRunnable implements Runnable {
    final AddOnsDetailsActivity activity;
    private final String message;
    private final int duration;
    private final int yOffset;

    ToastRunnable(AddOnsDetailsActivity addonsdetailsactivity, String message, int duration, int yOffset) {
        activity = addonsdetailsactivity;
        this.message = message;
        this.duration = duration;
        this.yOffset = yOffset;
    }

    public void run() {
        try {
            Toast toast = Toast.makeText(activity, message, duration);
            toast.getView().setBackgroundResource(R.drawable.toast_bg);
            toast.setGravity(Gravity.TOP, 0, yOffset);
            toast.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
