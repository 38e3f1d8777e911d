/*
 * Feeds ConsoleReceiver Bluetooth broadcasts and checks which ones start ConsoleService and what
 * the service's foreground notification then shows. A bond still in progress, or a name change on
 * another device, must start nothing. An A2DP connection for the speaker must start the service
 * with refresh_device set, and the service must then show the speaker's name and a battery icon.
 * After the speaker is removed from the A2DP proxy and a disconnect is broadcast, the notification
 * must fall back to a generic headset icon with no title, and the link must be released.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;


/**
 * ConsoleReceiver's rules: which Bluetooth broadcasts start the service, and what its
 * notification shows when the speaker comes and goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BluetoothEventsTest {

    /**
     * Kept as a field so the service built from the recorded start intent stays reachable for the
     * whole test.
     */
    private ServiceController<ConsoleService> controller;

    @Test
    public void theSpeakerComingAndGoingRestartsTheServiceAndChangesItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.pairSpeaker();
        BluetoothDevice speaker = Phone.speakerDevice();
        // A second, unrelated device; a name change on it must not start the service.
        BluetoothDevice phones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:1A:7D:00:00:02");

        // a bond still in progress, or another device renamed, starts nothing
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        broadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phones)
                .putExtra(BluetoothDevice.EXTRA_NAME, "PHONES"));
        // Neither broadcast led to a service start request.
        assertNull(shadowOf(app).getNextStartedService());

        // the speaker's audio connects: the service starts and shows the speaker
        broadcast(a2dp(speaker, BluetoothProfile.STATE_CONNECTED));
        Intent start = shadowOf(app).getNextStartedService();
        // The start intent carries refresh_device set to true.
        assertTrue(start.getBooleanExtra("refresh_device", false));
        // The recorded intent is handed to a service built here, as the system would start it
        // after the broadcast.
        controller = Phone.start(Robolectric.buildService(ConsoleService.class).create(), start);
        ConsoleService service = controller.get();
        assertTrue(Phone.serve(controller, () -> DeviceControl.isConnected() && ConsoleState.batteryLevel == 76
                && icon(shadowOf(service).getLastForegroundNotification()) == R.drawable.stat_sys_zii_sbxc_battery_high));
        assertEquals("SPEAKER IROAR", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // the speaker's audio disconnects: the service forgets it and drops the battery icon
        BluetoothA2dp[] proxy = new BluetoothA2dp[1];
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(app, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile p) {
                proxy[0] = (BluetoothA2dp) p;
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, BluetoothProfile.A2DP);
        shadowOf(Looper.getMainLooper()).idle();
        // The speaker is removed from the A2DP proxy, so the profile no longer lists it as
        // connected, in step with the disconnect broadcast that follows.
        shadowOf(proxy[0]).removeDevice(speaker);
        broadcast(a2dp(speaker, BluetoothProfile.STATE_DISCONNECTED));
        // Disconnected means the connection state has left 2 and the small icon is the platform's
        // headset icon; the title is cleared as well.
        assertTrue(Phone.serve(controller, () -> ConsoleState.connectionState != 2
                && icon(shadowOf(service).getLastForegroundNotification()) == android.R.drawable.stat_sys_headset));
        assertNull(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertTrue(Phone.waitFor(() -> !SbxBluetoothManager.isConnectedToSbx()));
        assertFalse(DeviceControl.isConnected());
    }

    /**
     * Builds an A2DP state broadcast; the previous state is CONNECTING for a connect and
     * DISCONNECTING for anything else.
     */
    private static Intent a2dp(BluetoothDevice device, int state) {
        return new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, state == BluetoothProfile.STATE_CONNECTED
                        ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTING)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    /**
     * Idling the main looper runs the receivers before the next line checks what they did.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing notification gives 0, so a wait condition can be tested before any notification
     * has been shown.
     */
    private static int icon(Notification notification) {
        return notification == null ? 0 : notification.getSmallIcon().getResId();
    }

}
