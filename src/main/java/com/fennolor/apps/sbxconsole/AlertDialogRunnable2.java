/*
 * Runnable that builds and shows a cancelable alert with the given title resource, icon and
 * message on the owner's host context, with a single OK button whose listener does nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;

class AlertDialogRunnable2 implements Runnable {
    final MainFragment owner;

    final int titleResId;
    final Drawable icon;
    final String message;

    @SuppressWarnings("deprecation")
    AlertDialogRunnable2(MainFragment owner, int titleResId, Drawable icon, String message) {
        this.owner = owner;
        this.titleResId = titleResId;
        this.icon = icon;
        this.message = message;
    }

    @SuppressWarnings("deprecation")
    public void run() {
        AlertDialog.Builder builder;
        // Themes by API level: device-default light on 21 and up, Holo light on 11 to 20, and the
        // plain builder below 11, where the themed constructor does not exist.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(owner.getHostContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else if (Build.VERSION.SDK_INT >= 11) {
            builder = new AlertDialog.Builder(owner.getHostContext(), AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(owner.getHostContext());
        }

        // The OK label is read from the platform's own string resources.
        builder.setTitle(titleResId)
                .setIcon(icon)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(owner.getHostContext().getResources().getString(android.R.string.ok), new AlertDialogDismissListener(this));

        builder.show();
    }
}
