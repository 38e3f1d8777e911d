/*
 * Cancelling a progress dialog with this listener stops the firmware upgrade rather than the
 * check, then dismisses and clears the activity's progressDialog if it is still set.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressStopCancelListener implements DialogInterface.OnCancelListener {
    final SpeakerSettingsActivity activity;

    ProgressStopCancelListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        FirmwareManager.cancelUpgrade();
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
