package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Clears the offline state, then marks the popup hidden and the window as not slid right.
 */
class ResetClickListener implements View.OnClickListener {
    final ConsoleService service;

    ResetClickListener(ConsoleService service) {
        super();
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        this.service.clearOfflineState();
        this.service.popupVisible = false;
        this.service.windowSlidRight = false;
    }
}
