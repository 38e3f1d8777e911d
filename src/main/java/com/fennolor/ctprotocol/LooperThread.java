/*
 * Runs a dedicated Android message loop for ProtocolManager. run() prepares a Looper, has the
 * owner create its handlers on this thread, publishes the Looper and wakes any caller blocked in
 * getLooper2(), then loops until the Looper quits.
 */
package com.fennolor.ctprotocol;

import android.os.Looper;

import com.fennolor.util.Logger;

class LooperThread extends Thread {

    public Boolean alive = true;
    ProtocolManager owner;
    Looper looper;

    LooperThread(ProtocolManager owner) {
        super("HandlerThread");
        Logger.logDebug("HandlerThread", "HandlerThread() - " + Thread.currentThread().getName());
        this.owner = owner;
    }

    /**
     * Blocks the caller until run() has set looper. The while loop re-checks after every wake-up,
     * and an interrupt is only printed, so waiting goes on.
     */
    public Looper getLooper2() {
        Logger.logInfo("HandlerThread", "getLooper()");
        synchronized (this) {
            while (looper == null) {
                try {
                    Logger.logWarn("HandlerThread", "waiting for looper not to null");
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        // initHandlers() runs after Looper.prepare() and inside the lock. Handlers created there
        // bind to this thread's Looper, and getLooper2() cannot return before they exist.
        synchronized (this) {
            owner.initHandlers();
            looper = Looper.myLooper();

            notifyAll();
        }
        Looper.loop();
        Logger.logVerbose("HandlerThread", "run() - after Looper.loop()");
    }
}
