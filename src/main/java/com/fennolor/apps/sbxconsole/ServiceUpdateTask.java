/*
 * Wraps the service's updateAppTitle call in a Runnable so it can be posted and run later.
 */
package com.fennolor.apps.sbxconsole;

class ServiceUpdateTask implements Runnable {
    final ConsoleService service;

    ServiceUpdateTask(ConsoleService service) {
        super();
        this.service = service;
    }

    @Override
    public void run() {
        this.service.updateAppTitle();
    }
}
