/*
 * Routes incoming protocol data to ProtocolManager on this handler's Looper thread. Message code 1
 * carries a byte array in obj and an int in arg1, both handed to handleResponse2; other codes, or
 * messages arriving after the weakly held manager is gone, are ignored.
 */
package com.fennolor.ctprotocol;

import android.os.Handler;
import android.os.Message;

import com.fennolor.util.Logger;

import java.lang.ref.WeakReference;

class ProtocolHandler extends Handler {

    private final WeakReference<ProtocolManager> owner;

    ProtocolHandler(ProtocolManager owner) {
        Logger.logInfo("ProtocolHandler", "ProtocolHandler()");
        Logger.logInfo("ProtocolHandler", "ProtocolHandler Thread: " + Thread.currentThread().getName());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        ProtocolManager manager = owner.get();
        if (manager != null) {
            switch (msg.what) {
                case 1:
                    manager.handleResponse2((byte[]) msg.obj, msg.arg1);
                    break;

                default:
                    break;
            }
        }
    }
}
