/*
 * Dialog button listener that only clears the activity's firmwareDialog reference, so the firmware
 * dialog closes without an upgrade.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ClearDialogClickListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ClearDialogClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.firmwareDialog = null;
    }
}
