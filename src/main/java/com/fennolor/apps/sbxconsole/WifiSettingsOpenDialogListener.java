/*
 * Opens the system Wi-Fi settings screen when a dialog button is pressed.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsOpenDialogListener implements DialogInterface.OnClickListener {
    final ConsoleActivity activity;

    WifiSettingsOpenDialogListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            // Starting from the activity context needs no new-task flag.
            activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            // Caught so a device without this settings screen logs the error instead of crashing;
            // the dialog click then has no effect.
            e.printStackTrace();
        }
    }
}
