/*
 * Opens the system add-account settings screen when a dialog button is pressed.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class AddAccountSettingsDialogListener implements DialogInterface.OnClickListener {
    final ConsoleActivity activity;

    AddAccountSettingsDialogListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int id) {
        try {
            // The pressed button's index is ignored, so any button wired to this listener opens
            // the same screen.
            activity.startActivity(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            // Thrown when no activity on the device handles the action; the stack trace is printed
            // and the click has no other effect.
            e.printStackTrace();
        }
    }
}
