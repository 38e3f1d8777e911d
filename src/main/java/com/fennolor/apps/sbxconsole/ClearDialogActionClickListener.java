/*
 * Confirm button of the firmware dialog: it starts the upgrade, then clears the activity's
 * firmwareDialog reference so the dialog counts as gone.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ClearDialogActionClickListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ClearDialogActionClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.upgradeFirmware();
        activity.firmwareDialog = null;
    }
}
