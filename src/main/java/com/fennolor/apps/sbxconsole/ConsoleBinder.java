/*
 * Binder that holds a ConsoleService reference, so anything that receives the binder can reach
 * that service object directly.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Binder;

public class ConsoleBinder extends Binder {

    final ConsoleService service;

    public ConsoleBinder(ConsoleService service) {
        this.service = service;
    }
}
