/*
 * Click listener that sends the user to the system Bluetooth settings. An
 * ActivityNotFoundException is caught and its stack trace printed, so the click then does nothing
 * else.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class OpenBluetoothSettingsClickListenerB implements View.OnClickListener {

    final ConsoleService service;

    OpenBluetoothSettingsClickListenerB(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Android requires FLAG_ACTIVITY_NEW_TASK when a non-Activity context, such as a
            // service, starts an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
