package com.fennolor.apps.sbxconsole;

import android.view.View;

class AboutMicMuteToggleClickListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutMicMuteToggleClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes the inverse of the current ConsoleState.micMuteState flag to DeviceControl.setMicMuted.
     */
    public void onClick(View view) {
        DeviceControl.setMicMuted(!ConsoleState.micMuteState);
    }
}
