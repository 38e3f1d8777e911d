/*
 * Delivers observer notifications for ProtocolManager on the thread whose Looper this handler was
 * built on. Only message code 1 is acted upon, passing msg.obj to notifyObservers; other codes are
 * dropped.
 */
package com.fennolor.ctprotocol;

import android.os.Handler;
import android.os.Message;

import com.fennolor.util.Logger;

import java.lang.ref.WeakReference;

class NotificationHandler extends Handler {

    /**
     * Held weakly so queued messages do not keep the manager alive; once it has been collected,
     * incoming messages are ignored.
     */
    private final WeakReference<ProtocolManager> owner;

    NotificationHandler(ProtocolManager owner) {
        Logger.logVerbose("NotificationHandler", "NotificationHandler()");
        Logger.logDebug("NotificationHandler", "NotificationHandler Thread: " + Thread.currentThread().getName());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.logDebug("NotificationHandler", "handleMessage() - message: " + msg.what);
        ProtocolManager manager = owner.get();
        if (manager != null) {
            switch (msg.what) {
                case 1:
                    Logger.logDebug("NotificationHandler", "handleMessage, TRIGGER_CALLBACK");
                    manager.notifyObservers(msg.obj);
                    break;

                default:
                    break;
            }
        }
    }
}
