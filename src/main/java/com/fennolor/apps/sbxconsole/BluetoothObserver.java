/*
 * Observer that passes ProtocolEvent notifications from SbxBluetoothManager's shared protocol
 * client on to SbxBluetoothManager.handleProtocolEvent.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.ctprotocol.ProtocolEvent;

import java.util.Observable;
import java.util.Observer;

final class BluetoothObserver implements Observer {

    /**
     * Catches notification from Bluetooth protocol client related events.
     */
    public void update(Observable o, Object arg) {
        SbxLog.logVerbose("SbxConsole.SbxBluetoothManager", "[Observer.update])");
        try {
            // Other notifiers and other argument types are ignored, and anything thrown while
            // handling is printed instead of reaching the notifier.
            if (o.equals(SbxBluetoothManager.protocolClient) && (arg instanceof ProtocolEvent))
                SbxBluetoothManager.handleProtocolEvent((ProtocolEvent) arg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
