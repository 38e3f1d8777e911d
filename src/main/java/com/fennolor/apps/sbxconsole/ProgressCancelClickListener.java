/*
 * Button counterpart of ProgressCancelCancelListener: pressing it cancels the firmware check, then
 * dismisses the progress dialog and nulls the activity's reference if one is still held.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ProgressCancelClickListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ProgressCancelClickListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        FirmwareManager.cancelCheck();
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
