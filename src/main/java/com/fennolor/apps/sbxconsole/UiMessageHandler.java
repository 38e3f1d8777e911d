/*
 * Handler that applies UI updates for SpeakerSettingsActivity by message code. Code 1 reapplies
 * the device state, 2 refreshes the prompts spinner and 3 refreshes the indicator buttons. Code 4
 * syncs button profiles and then refreshes the indicators, 5 shows the firmware update label and
 * count, and 6 closes the progress dialog. Codes 7 and 8 show and hide the indeterminate progress
 * indicator. Other codes are ignored. Messages run on the thread of the Looper this Handler was
 * bound to at construction.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.text.DateFormat;
import java.util.Date;

class UiMessageHandler extends Handler {
    final SpeakerSettingsActivity activity;

    UiMessageHandler(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_REFRESH_DEVICE]");
                activity.applyDeviceState(false);
                return;
            case 2:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_UPDATE_SETTINGS]");
                activity.refreshPromptsSpinner();
                return;
            case 3:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_UPDATE_INDICATOR]");
                activity.refreshIndicatorButtons();
                return;
            case 4:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_SYNC_BUTTON_PROFILE]");
                DeviceManager.syncButtonProfiles(activity.activeActivity);
                activity.refreshIndicatorButtons();
                return;
            case 5:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_SHOW_VERSION]");
                // A positive firmwareUpdateState is shown as-is in firmwareUpdateNumber, so for
                // example 2 shows "2"; zero or a negative value hides that view and the
                // description.
                int firmwareNumber = ConsoleState.firmwareUpdateState;
                if (firmwareNumber > 0) {
                    if (activity.firmwareUpdateText != null) {
                        // In test mode " (Staging)" is appended to the label, and the other branch
                        // does the same.
                        activity.firmwareUpdateText.setText(new StringBuilder().append(activity.getString(R.string.speaker_firmware_update_new)).append(FirmwareManager.isTestMode() ? " (Staging)" : "").toString());
                    }
                    if (activity.firmwareUpdateDescription != null) {
                        try {
                            // The description embeds the last check time from AppPreferences in
                            // the default locale's date-time format; if the lookup or formatting
                            // throws, the description is hidden rather than shown.
                            activity.firmwareUpdateDescription.setText(activity.getResources().getString(R.string.speaker_firmware_update_description, new Object[]{DateFormat.getDateTimeInstance(3, 3).format(new Date(AppPreferences.getCheckFirmwareTime(activity.activeActivity)))}));
                            activity.firmwareUpdateDescription.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            activity.firmwareUpdateDescription.setVisibility(View.GONE);
                        }
                    }
                    if (activity.firmwareUpdateNumber != null) {
                        activity.firmwareUpdateNumber.setText(String.valueOf(firmwareNumber));
                        activity.firmwareUpdateNumber.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                if (activity.firmwareUpdateText != null) {
                    activity.firmwareUpdateText.setText(new StringBuilder().append(activity.getString(R.string.speaker_firmware_update)).append(FirmwareManager.isTestMode() ? " (Staging)" : "").toString());
                }
                if (activity.firmwareUpdateDescription != null) {
                    // The description is reset to the bare resource string as well as hidden, so
                    // it no longer holds the formatted time.
                    activity.firmwareUpdateDescription.setText(R.string.speaker_firmware_update_description);
                    activity.firmwareUpdateDescription.setVisibility(View.GONE);
                }
                if (activity.firmwareUpdateNumber != null) {
                    activity.firmwareUpdateNumber.setVisibility(View.GONE);
                    return;
                }
                return;
            case 6:
                SbxLog.logDebug("SbxConsole.SpeakerSettingsActivity", "[MSG_DISMISS_PROGRESSDIALOG]");
                // Nulling the field after dismiss matches the cancel listeners, which test it for
                // null before touching the dialog.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                    return;
                }
                return;
            case 7:
                // Codes 7 and 8 turn the activity's indeterminate progress indicator on and off.
                activity.setProgressBarIndeterminateVisibility(true);
                return;
            case 8:
                activity.setProgressBarIndeterminateVisibility(false);
                return;
            default:
                return;
        }
    }
}
