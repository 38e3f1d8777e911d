package com.fennolor.apps.sbxconsole;

import android.view.View;

class AboutToggleClickListener2 implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleClickListener2(AboutActivity activity) {
        this.activity = activity;
    }

    /**
     * Passes the inverse of the current ConsoleState.micMuteState flag to DeviceControl.setMicMuted.
     */
    public void onClick(View view) {
        DeviceControl.setMicMuted(!ConsoleState.micMuteState);
    }
}
