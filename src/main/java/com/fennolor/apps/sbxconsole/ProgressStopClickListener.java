/*
 * Button listener that stops the firmware upgrade through FirmwareManager.cancelUpgrade, then
 * dismisses the activity's progress dialog and clears the field so later code sees no dialog.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressStopClickListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ProgressStopClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        FirmwareManager.cancelUpgrade();
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
