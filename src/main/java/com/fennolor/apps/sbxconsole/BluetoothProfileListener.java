/*
 * Keeps SbxBluetoothManager's static A2DP and headset proxies in step with the system profile
 * service connections. On connect it stores the matching proxy and then asks ConsoleService to
 * notify and refresh the device. On disconnect it only clears the matching proxy.
 */
package com.fennolor.apps.sbxconsole;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

/**
 * Catches events from Bluetooth A2DP and HEADSET profile service.
 *
 */
final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.A2DP) {
            SbxBluetoothManager.a2dpProfile = (BluetoothA2dp) proxy;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] A2DP service connected.");
        } else if (profile == BluetoothProfile.HEADSET) {
            SbxBluetoothManager.headsetProfile = (BluetoothHeadset) proxy;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] HEADSET service connected.");
        }
        // The service start runs for any profile, not just A2DP or headset. It is skipped while
        // appContext is null, and any failure is printed rather than thrown.
        try {
            Context context = SbxBluetoothManager.appContext;
            if (null != context) {
                Intent i = new Intent(context, ConsoleService.class);
                i.putExtra("notify", true);
                i.putExtra("refresh_device", true);
                context.startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP) {
            // Unlike onServiceConnected, no ConsoleService refresh is requested here.
            SbxBluetoothManager.a2dpProfile = null;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] A2DP service disconnected.");
        } else if (profile == BluetoothProfile.HEADSET) {
            SbxBluetoothManager.headsetProfile = null;
            SbxLog.logDebug("SbxConsole.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] HEADSET service disconnected.");
        }
    }
}
