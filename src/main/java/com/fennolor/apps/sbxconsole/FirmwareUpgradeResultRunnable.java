/*
 * Turns the end of a firmware upgrade into UI and analytics on the handler thread. A cancellation
 * is only logged. Failure and success both close any progress dialog and show a status dialog,
 * then report to analytics with FirmwareInfo.version and code 1 for failure or 0 for success. A
 * null result thread does nothing.
 */
package com.fennolor.apps.sbxconsole;

class FirmwareUpgradeResultRunnable implements Runnable {
    final FirmwareUpdateCallback owner;
    final TrackedThread result;
    final boolean cancelled;
    final boolean failed;

    FirmwareUpgradeResultRunnable(FirmwareUpdateCallback owner, TrackedThread result, boolean cancelled, boolean failed) {
        this.owner = owner;
        this.result = result;
        this.cancelled = cancelled;
        this.failed = failed;
    }

    @Override
    public void run() {
        if (this.result != null) {
            if (this.cancelled) {
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[upgradeFirmware] operation cancelled.");
            } else if (this.failed) {
                if (owner.activity.progressDialog != null) {
                    owner.activity.progressDialog.dismiss();
                    owner.activity.progressDialog = null;
                }
                // The error path shows the generic update error, unlike the check path, which
                // shows the no-network message.
                owner.activity.showStatusDialog(R.string.error, owner.activity.getResources().getDrawable(17301543), owner.activity.getResources().getString(R.string.error_update_firmware));
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[upgradeFirmware] operation error.");
                // Analytics runs after the dialog is shown. Any Throwable, including a failed cast
                // of the Application to SbxApplication, is printed and swallowed, so the result
                // the user sees stands.
                try {
                    AnalyticsUtils.trackFirmwareUpdate((SbxApplication) owner.activity.getApplication(), FirmwareInfo.version, 1);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            } else {
                if (owner.activity.progressDialog != null) {
                    owner.activity.progressDialog.dismiss();
                    owner.activity.progressDialog = null;
                }
                owner.activity.showStatusDialog(R.string.update_complete_title, owner.activity.getResources().getDrawable(17301659), owner.activity.getResources().getString(R.string.update_complete_text));
                try {
                    // Same guard as the failure path, with code 0.
                    AnalyticsUtils.trackFirmwareUpdate((SbxApplication) owner.activity.getApplication(), FirmwareInfo.version, 0);
                } catch (Throwable e12) {
                    e12.printStackTrace();
                }
            }
        }
    }
}
