package com.fennolor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack under Robolectric (tests and the start only): pairs
 * the speaker stand-in, reports it connected over A2DP, and gives the RFCOMM socket the app opens
 * to its address the speaker stand-in on the other end (ShadowBluetoothSocket's two pipes). Use
 * with {@code @Config(shadows = ShadowSpeakerDevice.class)}.
 */
@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {

    public static SpeakerStandIn speaker = null;

    @RealObject
    private BluetoothDevice device;

    /**
     * Turns the adapter on, bonds the speaker and connects its A2DP profile.
     */
    public static BluetoothDevice pair(SpeakerStandIn standIn, BluetoothAdapter adapter) {
        speaker = standIn;
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(standIn.address);
        shadowOf(device).setName(standIn.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return device;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket end = Shadow.extract(socket);
        if ( speaker != null && speaker.address.equalsIgnoreCase(device.getAddress()) ) {
            // A socket's writes go out at once; a pipe's reader only wakes on flush.
            PipedInputStream fromApp = new PipedInputStream(4096);
            end.setOutputStream(new PipedOutputStream(fromApp) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.write(b, off, len);
                    flush();
                }
            });
            speaker.attach(fromApp, end.getInputStreamFeeder());
        }
        return socket;
    }
}
