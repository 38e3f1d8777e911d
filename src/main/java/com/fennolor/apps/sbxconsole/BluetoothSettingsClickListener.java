/*
 * Click handler that opens the system Bluetooth settings screen through its implicit intent
 * action.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

class BluetoothSettingsClickListener implements View.OnClickListener {
    final ConsoleActivity activity;

    BluetoothSettingsClickListener(ConsoleActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        try {
            Intent btIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
            // Starting from the activity context means no new-task flag is needed.
            activity.startActivity(btIntent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed activity handles the action; the trace is printed and the
            // click does nothing else.
            e.printStackTrace();
        }
    }
}
