/*
 * Click listener that launches the system Bluetooth settings screen in a new task. When no
 * activity resolves the action, it prints the stack trace and otherwise ignores the click.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class OpenBluetoothNewTaskClickListener implements View.OnClickListener {

    final ConsoleService service;

    OpenBluetoothNewTaskClickListener(ConsoleService service) {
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
