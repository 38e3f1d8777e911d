/*
 * Checks ConsoleService as the boot broadcast starts it: it keeps an ongoing foreground
 * notification with the speaker's name, a battery-band icon and the sound mode, and posts a second
 * notice when the firmware server offers a newer version. A local HttpServer on a free port
 * answers the firmware request, and its host and port go in the sbxconsole.firmware.host property.
 * The service is built from the intent the receiver fired, and each later check waits through
 * Phone.serve with the service controller until its condition holds.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The background service, started by the system's broadcasts, keeps a foreground
 * notification with the speaker's battery and sound mode, and a second notice for new firmware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BackgroundServiceTest {

    /**
     * The id the firmware notice is looked up by is this value plus one.
     */
    private static final int NOTIFICATION_ID = 836868858;

    private HttpServer firmwareServer;
    private ServiceController<ConsoleService> controller;

    @After
    public void tearDown() {
        if ( firmwareServer != null ) {
            // stop(0) closes the server at once, without waiting for open exchanges.
            firmwareServer.stop(0);
        }
        System.clearProperty("sbxconsole.firmware.host");
        SbxBluetoothManager.scheduleDelayedRequest(0);
    }

    @Test
    public void startedOnBootItShowsTheSpeakerBatterySoundModeAndUpdate() throws Exception {
        // the firmware server has a newer version for this speaker
        firmwareServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        firmwareServer.createContext("/fwupdate/version_2/speaker_iroar/speaker_iroar_default.json", exchange -> {
            // The served version is newer than the speaker's, so the service must post the update
            // notice.
            byte[] json = "{\"ProductName\":\"SPEAKER IROAR\",\"Version\":\"1.03.00\",\"MinVersion\":\"1.00.00\",\"Filesize\":4096,\"BatteryLevel-NoDc\":30}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, json.length);
            try ( OutputStream out = exchange.getResponseBody() ) {
                out.write(json);
            }
        });
        firmwareServer.start();
        System.setProperty("sbxconsole.firmware.host", "127.0.0.1:" + firmwareServer.getAddress().getPort());

        Application app = RuntimeEnvironment.getApplication();
        SpeakerStandIn speaker = Phone.pairSpeaker();

        // the phone has booted: ConsoleReceiver starts the service
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast. The shadow only records the service
        // intent, so the test builds and starts the service itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(ConsoleService.class.getName(), start.getComponent().getClassName());
        controller = Phone.start(Robolectric.buildService(ConsoleService.class).create(), start);
        ConsoleService service = controller.get();

        // the notification shows the speaker, its battery band and the sound mode
        assertTrue(Phone.serve(controller, () -> DeviceControl.isConnected()
                && icon(shadowOf(service).getLastForegroundNotification()) == R.drawable.stat_sys_zii_sbxc_battery_high));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("SPEAKER IROAR", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.sbx_default), shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // tapping it opens the popup console
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.fennolor.apps.sbxconsole.action.POPUP", tap.getAction());

        // the firmware check after the connection finds the new version: a second notice
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Phone.serve(controller, () -> shadowOf(notifications).getNotification(NOTIFICATION_ID + 1) != null));
        Notification update = shadowOf(notifications).getNotification(NOTIFICATION_ID + 1);
        assertEquals(app.getString(R.string.update_available_notification) + " " + app.getString(R.string.speaker_firmware_update_new),
                shadowOf(update).getContentText());
        assertTrue(shadowOf(update.contentIntent).getSavedIntent().getBooleanExtra("has_firmware_update", false));

        // the battery runs down; the service asks the speaker again every five minutes
        speaker.battery = 30;
        // idleFor advances the main looper's clock by five minutes and runs the tasks that come
        // due, including the next battery request, which reads the lowered level of 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(Phone.serve(controller, () -> icon(shadowOf(service).getLastForegroundNotification()) == R.drawable.stat_sys_zii_sbxc_battery_low));
        assertEquals(30, ConsoleState.batteryLevel);
    }

    private static int icon(Notification notification) {
        // Returns 0 when no foreground notification exists yet, so the waits can poll from the
        // start without a NullPointerException.
        return notification == null ? 0 : notification.getSmallIcon().getResId();
    }

}
