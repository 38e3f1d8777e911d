/*
 * Handles taps on a toggle by asking DeviceControl to set the opposite of the flag cached in
 * ConsoleState.vxxSelected.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

// Flips the third toggle setting
class SpeakerSettingsVxxToggleClickListener implements View.OnClickListener {
    /**
     * Held only. onClick never reads it, because the flag it flips is global.
     */
    final SpeakerSettingsActivity activity;

    SpeakerSettingsVxxToggleClickListener(SpeakerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Sends the inverse of the cached flag. This listener does not update the flag itself.
        DeviceControl.setVxxSelected(!ConsoleState.vxxSelected);
    }
};
