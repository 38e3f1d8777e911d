/*
 * Runs on the activity's handler after a firmware check ends and turns the outcome into UI. A
 * cancelled check is only logged. A failed one closes the progress dialog and shows a no-network
 * error. A successful one closes the dialog and shows the firmware result.
 */
package com.fennolor.apps.sbxconsole;

class CheckFirmwareResultRunnable implements Runnable {
    final FirmwareCheckCallback owner;
    final TrackedThread result;
    final boolean cancelled;
    final boolean failed;

    CheckFirmwareResultRunnable(FirmwareCheckCallback owner, TrackedThread result, boolean cancelled, boolean failed) {
        this.owner = owner;
        this.result = result;
        this.cancelled = cancelled;
        this.failed = failed;
    }

    @Override
    public void run() {
        // A null thread means there is nothing to report, so no dialog is touched and no log line
        // is written.
        if (this.result != null) {
            if (this.cancelled) {
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[checkFirmware] operation cancelled.");
            } else if (this.failed) {
                if (owner.activity.progressDialog != null) {
                    owner.activity.progressDialog.dismiss();
                    owner.activity.progressDialog = null;
                }
                // The progress dialog is dismissed and nulled before the error dialog appears, so
                // the two are never shown together.
                owner.activity.showStatusDialog(R.string.error, owner.activity.getResources().getDrawable(17301543), owner.activity.getResources().getString(R.string.error_update_firmware_no_network));
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[checkFirmware] operation error.");
            } else {
                if (owner.activity.progressDialog != null) {
                    owner.activity.progressDialog.dismiss();
                    owner.activity.progressDialog = null;
                }
                owner.activity.showFirmwareResult();
            }
        }
    }
}
