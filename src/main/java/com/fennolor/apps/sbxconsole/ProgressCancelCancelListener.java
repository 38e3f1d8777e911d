/*
 * When the progress dialog is cancelled, this stops the firmware check through
 * FirmwareManager.cancelCheck, then dismisses and clears the activity's progressDialog. The null
 * check lets it run after the field was already cleared.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressCancelCancelListener implements DialogInterface.OnCancelListener {
    final SpeakerSettingsActivity activity;

    ProgressCancelCancelListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FirmwareManager.cancelCheck();
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
