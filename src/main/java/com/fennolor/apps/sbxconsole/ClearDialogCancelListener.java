/*
 * When the firmware dialog is cancelled, this drops the activity's firmwareDialog reference
 * without starting any check or upgrade.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ClearDialogCancelListener implements DialogInterface.OnCancelListener {
    final SpeakerSettingsActivity activity;

    ClearDialogCancelListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.firmwareDialog = null;
    }
}
