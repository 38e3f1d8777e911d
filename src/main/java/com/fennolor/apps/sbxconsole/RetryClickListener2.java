/*
 * Click handler for the turn-on button that message 11 puts on the console-off screen. It powers
 * the device on, commits all effects, then replaces any queued refresh 5, which clears
 * tabChangePending.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class RetryClickListener2 implements View.OnClickListener {
    final ServiceMessageHandler handler;

    RetryClickListener2(ServiceMessageHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        DeviceControl.setPoweredOn(this.handler.service.mContext, true);
        DeviceManager.commitAllEffects(this.handler.service.mContext);
        if (this.handler.service.uiHandler != null) {
            this.handler.service.uiHandler.removeMessages(5);
            this.handler.service.uiHandler.sendEmptyMessage(5);
        }
    }
}
