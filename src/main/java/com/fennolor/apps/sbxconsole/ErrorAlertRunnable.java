/*
 * Builds and shows a cancelable alert from the given title resource, icon and message when run, so
 * callers can post it to the UI thread. The builder's theme argument depends on the platform API
 * level.
 */
package com.fennolor.apps.sbxconsole;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;

class ErrorAlertRunnable implements Runnable {
    final SpeakerSettingsActivity activity;
    final int titleResId;
    final Drawable icon;
    final String message;

    ErrorAlertRunnable(SpeakerSettingsActivity owner, int titleResId, Drawable icon, String message) {
        this.activity = owner;
        this.titleResId = titleResId;
        this.icon = icon;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder;
        // Themed Builder constructors need API 11 or later; API 21 and up get a different theme
        // id, and older platforms use the plain constructor.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(activity, 5);
        } else if (Build.VERSION.SDK_INT >= 11) {
            builder = new AlertDialog.Builder(activity, 3);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        builder.setTitle(titleResId)
                .setIcon(icon)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(activity.getResources().getString(17039370), new AlertOkClickListener2(this));
        builder.show();
    }
}
