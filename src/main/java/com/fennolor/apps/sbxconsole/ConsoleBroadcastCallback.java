/*
 * Turns device events into what-codes queued on the service's uiHandler, or into a refresh
 * broadcast. Each path removes pending copies of a message before it sends that message, so a
 * burst of the same event leaves one message queued. Errors reach the UI only while the popup is
 * visible. Profile and hardware-button updates post 16 and 13, a selection update sends a
 * REFRESH_VIEW broadcast, and device changes are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Intent;

class ConsoleBroadcastCallback extends AboutEventListener {

    final ConsoleService service;

    ConsoleBroadcastCallback(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onError(int error) {
        // Both checks are needed: without a handler there is nothing to post to, and a hidden
        // popup gets no error message at all.
        if (service.popupVisible && service.uiHandler != null) {
            // Clearing pending 8, 9 and 10 first means at most one of 9 or 10 is left queued after
            // this call.
            service.uiHandler.removeMessages(8);
            service.uiHandler.removeMessages(9);
            service.uiHandler.removeMessages(10);

            // Which message is posted depends on the current control state
            if ((ConsoleState.connectionState != 0)
                    && (!service.offlineMode)) {

                // A non-zero state without offlineMode: state 1 posts nothing, while any
                // other state posts message 10.
                if (ConsoleState.connectionState == 1) {
                    service.uiHandler.removeMessages(7);
                } else {
                    service.uiHandler.removeMessages(7);
                    service.uiHandler.sendEmptyMessage(10);
                }

            } else {
                // This branch is reached when connectionState is 0 or offlineMode is set. For
                // example, state 2 with offlineMode true removes 7 and posts 9.
                service.uiHandler.removeMessages(7);
                service.uiHandler.sendEmptyMessage(9);
            }
        }
    }

    @Override
    public void onUpdateProfiles() {
        if (service.uiHandler != null) {
            // Removing the pending message first keeps a burst of profile updates down to a single
            // queued 16.
            service.uiHandler.removeMessages(16);
            service.uiHandler.sendEmptyMessage(16);
        }
    }

    @Override
    public void onUpdateHwButton() {
        if (service.uiHandler != null) {
            // Same collapse pattern as above, for hardware-button updates with message 13.
            service.uiHandler.removeMessages(13);
            service.uiHandler.sendEmptyMessage(13);
        }
    }

    @Override
    public void onDeviceChanged() {}

    @Override
    public void onUpdateSelection() {
        Intent intent = new Intent();
        // Setting the package limits delivery to receivers inside this application's package.
        intent.setPackage(service.getPackageName());
        intent.setAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
        service.sendBroadcast(intent);
    }
}
