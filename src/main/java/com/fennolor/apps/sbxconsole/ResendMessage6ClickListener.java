/*
 * On click, schedules message 6 on the uiHandler 50 ms later and cancels any pending one first.
 * Rapid clicks therefore restart the delay and deliver a single message.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ResendMessage6ClickListener implements View.OnClickListener {

    final ConsoleService service;

    ResendMessage6ClickListener(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onClick(View v) {
        if (service.uiHandler != null) {
            service.uiHandler.removeMessages(6);
            service.uiHandler.sendEmptyMessageDelayed(6, 50);
        }
    }
}
