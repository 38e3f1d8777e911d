/*
 * Dialog button that opens the system Wi-Fi settings screen. If no activity handles that intent,
 * the ActivityNotFoundException is printed and the dialog simply closes.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    WifiSettingsClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
