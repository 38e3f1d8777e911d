/*
 * Builds and shows a cancelable alert from a title resource, an icon and a message captured at
 * construction; as a Runnable, it puts off creating the dialog until run is called on the thread
 * that runs it.
 */
package com.fennolor.apps.sbxconsole;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;

class AlertDialogRunnable implements Runnable {
    final AddOnsDetailsActivity activity;
    private final int titleResId;
    private final Drawable icon;
    private final String messageText;

    AlertDialogRunnable(AddOnsDetailsActivity addonsdetailsactivity, int titleResId, Drawable icon, String messageText) {
        activity = addonsdetailsactivity;
        this.titleResId = titleResId;
        this.icon = icon;
        this.messageText = messageText;
    }

    public void run() {
        AlertDialog.Builder builder;
        // The themed Builder constructor exists only from API 11, so older devices get the default
        // theme; API 21 and up use the device-default light theme, and API 11 to 20 use Holo
        // light.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= 11) {
            builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        builder.setTitle(titleResId)
               .setIcon(icon)
               .setMessage(messageText)
               .setCancelable(true)
               .setPositiveButton(activity.getResources().getString(android.R.string.ok),
                        new AlertOkClickListener(this));
        builder.show();
    }

}
