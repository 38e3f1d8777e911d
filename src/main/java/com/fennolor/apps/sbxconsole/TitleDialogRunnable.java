/*
 * Builds and shows a cancelable alert dialog from a title resource, an icon and a message,
 * choosing a light dialog theme by API level. As a Runnable it can be posted to the UI thread,
 * where show() has to run.
 */
package com.fennolor.apps.sbxconsole;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

class TitleDialogRunnable implements Runnable {
    final ConsoleActivity activity;
    final int titleId;
    final Drawable icon;
    final String message;

    TitleDialogRunnable(ConsoleActivity activity, int titleId, Drawable icon, String message) {
        this.activity = activity;
        this.titleId = titleId;
        this.icon = icon;
        this.message = message;
    }

    public void run() {
        AlertDialog.Builder alertDialogBuilder;
        // Example: API 23 takes the device-default light theme, API 19 takes Holo light, API 10
        // uses the builder's default theme.
        if (android.os.Build.VERSION.SDK_INT >= 21) { // 5.0+
            alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (android.os.Build.VERSION.SDK_INT >= 11) { // 3.0+
            alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(activity);
        }
        // setCancelable(true) lets Back or an outside tap close the dialog; the OK listener is
        // empty, so closing is the button's only effect.
        alertDialogBuilder
                .setTitle(titleId)
                .setIcon(icon)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(activity.getResources().getString(android.R.string.ok),
                        new DialogOkClickListener(this));
        // Creates and displays the dialog in one call; it must run on the thread that owns the
        // activity's views.
        alertDialogBuilder.show();
    }
}
