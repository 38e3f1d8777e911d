/*
 * Drives one console through the offline path with no speaker: Bluetooth off, then on without a
 * pairing, then back from Bluetooth settings, then a speaker pairing and connecting. The activity
 * is built directly, and the service that the console's broadcast handling asks for is created by
 * hand and given its intent, so both run on the one main looper. Each step changes the Bluetooth
 * state and then polls, through Phone.waitFor or Phone.serve, for the bar text and visibility that
 * state should produce.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The console with no speaker paired, on a phone without the XFiAudio effect: its offline bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class ConsoleOfflineTest {

    @Test
    public void theOfflineBarFollowsBluetoothAndStaysAfterBluetoothSettings_aSpeakerPairedLaterConnects() {
        Application app = RuntimeEnvironment.getApplication();
        // DeviceControl is set up and the effect is marked unavailable before the activity exists,
        // so the console takes the path where it must find a speaker over Bluetooth.
        DeviceControl.init(app);
        DeviceControl.xfiAudioAvailable = false;
        DeviceControl.xfiAudio = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting with the adapter off makes the first bar the Bluetooth-off message.
        adapter.disable();

        Intent intent = new Intent(app, ConsoleActivity.class).putExtra("no_splash", true);
        ActivityController<ConsoleActivity> controller = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        ConsoleActivity console = controller.get();
        View bar = console.findViewById(R.id.bottombar);
        TextView barText = (TextView) console.findViewById(R.id.bottombar_text);
        ViewPager pager = (ViewPager) console.findViewById(R.id.pager);
        assertTrue(Phone.waitFor(() -> bar.getVisibility() == View.VISIBLE
                && app.getString(R.string.offline_bluetooth_off).contentEquals(barText.getText())));

        // Bluetooth turned on, still no speaker paired
        adapter.enable();
        // The broadcast carries the off-to-on transition that the app's receivers read; idling the
        // main looper below delivers it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling that broadcast asked for ConsoleService; the test builds the service itself and
        // hands it that started intent, and Phone.serve then runs it until the bar shows the
        // no-pairing text.
        ServiceController<ConsoleService> service = Phone.start(Robolectric.buildService(ConsoleService.class).create(),
                shadowOf(app).getNextStartedService());
        assertTrue(Phone.serve(service, () -> app.getString(R.string.offline_no_pair).contentEquals(barText.getText())));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // the bar opens Bluetooth settings; back from there, the bar and the pages are shown
        barText.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(console).getNextStartedActivity().getAction());
        // The console goes through the lifecycle it would when leaving for settings and coming
        // back; the pager must be filled again and the bar kept.
        controller.pause().stop().restart().start().resume();
        assertTrue(Phone.waitFor(() -> pager.getAdapter() != null && bar.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.offline_no_pair), barText.getText().toString());
        assertTrue(console.findViewById(R.id.mainlist).isShown());

        // a speaker paired afterwards connects its audio: the console connects and the bar goes
        Phone.pairSpeaker();
        // The audio profile broadcast names the newly paired speaker as connected; the test then
        // waits for the service to connect and for the console to leave offline browsing, with the
        // bar gone.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, Phone.speakerDevice()));
        assertTrue(Phone.serve(service, () -> DeviceControl.isConnected() && !console.offlineBrowsingMode
                && pager.getAdapter() != null && bar.getVisibility() == View.GONE));
    }
}
