/*
 * Handles taps on the mic mute toggle by asking DeviceControl to set the opposite of the mute
 * state cached in ConsoleState.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

// Flips the first toggle setting
class SpeakerSettingsMicMuteToggleClickListener implements View.OnClickListener {
    /**
     * Held only. onClick never reads it, because the state it flips is global.
     */
    final SpeakerSettingsActivity activity;

    SpeakerSettingsMicMuteToggleClickListener(SpeakerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Sends the inverse of the cached flag. This listener does not update the flag itself.
        DeviceControl.setMicMuted(!ConsoleState.micMuteState);
    }
};
