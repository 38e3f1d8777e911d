package com.fennolor.apps.sbxconsole;

import android.view.View;

/**
 * Closes the popup window, then marks the popup hidden and the window as not slid right.
 */
class ResetClickListener implements View.OnClickListener {
    final ConsoleService service;

    ResetClickListener(ConsoleService service) {
        super();
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        this.service.closeAll();
        this.service.popupVisible = false;
        this.service.windowSlidRight = false;
    }
}
