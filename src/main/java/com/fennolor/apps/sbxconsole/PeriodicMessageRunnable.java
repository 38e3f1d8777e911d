/*
 * When run, replaces any pending message 17 on the service's uiHandler with a fresh one, so
 * repeated runs leave one queued.
 */
package com.fennolor.apps.sbxconsole;

class PeriodicMessageRunnable implements Runnable {

    final ConsoleService service;

    PeriodicMessageRunnable(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.uiHandler != null) {
            service.uiHandler.removeMessages(17);
            service.uiHandler.sendEmptyMessage(17);
        }
    }
}
