/*
 * Confirm button of the reset dialog: it resets the speaker to defaults through
 * SbxBluetoothManager, then shows the reset-complete status dialog.
 */
package com.fennolor.apps.sbxconsole;

import android.content.DialogInterface;

class ResetDefaultsConfirmListener implements DialogInterface.OnClickListener {
    final SpeakerSettingsActivity activity;

    ResetDefaultsConfirmListener(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The spinner follows the speaker again: it shows the prompt mode the reset sets.
        activity.isSpinnerSelectionSuppressed = false;
        // The completion dialog appears as soon as resetDefaults returns; nothing here checks the
        // outcome of the reset.
        SbxBluetoothManager.resetDefaults();
        activity.showStatusDialog(R.string.speaker_reset_default_title, activity.getResources().getDrawable(android.R.drawable.ic_dialog_info), activity.getResources().getString(R.string.reset_complete_text));
    }
}
