/*
 * Holds the shared steps every test uses to reach the app. pairSpeaker sets up the speaker through
 * ShadowSpeakerDevice. run and waitFor advance the main looper's clock and also sleep, so the
 * app's background threads make real progress. start and serve deliver service starts with rising
 * start ids. serve builds on waitFor and start, so a test that keeps a ServiceController passes it
 * to serve; otherwise the starts the app queues for that service are never delivered.
 */
package com.fennolor.apps.sbxconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: pairs the stand-in speaker and lets the main looper and the
 * app's own threads run. Test classes using it run with @Config(shadows = ShadowSpeakerDevice.class).
 */
final class Phone {

    /**
     * Every helper looks the speaker up by this one address, so pairSpeaker and speakerDevice name
     * the same device.
     */
    static final String SPEAKER_ADDRESS = "00:02:3C:4A:10:01";

    /**
     * Static and only ever incremented, so start ids keep rising across every start made through
     * start.
     */
    private static int startId;

    private Phone() {
    }

    /** Pairs and connects a stand-in speaker, as the phone's Bluetooth settings would. */
    static SpeakerStandIn pairSpeaker() {
        SpeakerStandIn speaker = new SpeakerStandIn(SPEAKER_ADDRESS);
        ShadowSpeakerDevice.pair(speaker, BluetoothAdapter.getDefaultAdapter());
        return speaker;
    }

    static BluetoothDevice speakerDevice() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPEAKER_ADDRESS);
    }

    /** Runs the main looper for about millis of clock time, giving the app's threads real time. */
    static void run(long millis) {
        // Steps by 100 ms. For example, run(500) idles the looper five times for 100 ms of clock
        // each, with 20 ms of real sleep per step, which is about 100 ms of real time in all.
        for ( long t = 0; t < millis; t += 100 ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the looper until done holds, for at most 20 s; returns whether it held. */
    static boolean waitFor(BooleanSupplier done) {
        // done is checked before every step; 200 steps of 100 ms sleep give the 20 s bound.
        for ( int i = 0; i < 200 && !done.getAsBoolean(); i++ ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Checked once more, so a condition that became true during the last step still counts.
        return done.getAsBoolean();
    }

    /** Starts the service with intent, as the phone does: each start gets the next start id. */
    static <T extends Service> ServiceController<T> start(ServiceController<T> service, Intent intent) {
        // Pre-increment, so the first start made here gets id 1.
        return service.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for done while handing the service the starts the app asks for, as the phone does. */
    static boolean serve(ServiceController<? extends Service> service, BooleanSupplier done) {
        Application app = RuntimeEnvironment.getApplication();
        return waitFor(() -> {
            Intent intent;
            // Drains every queued start. Starts meant for other service classes are removed from
            // the queue and dropped.
            while ( (intent = shadowOf(app).getNextStartedService()) != null ) {
                if ( service.get().getClass().getName().equals(intent.getComponent().getClassName()) ) {
                    start(service, intent);
                }
            }
            return done.getAsBoolean();
        });
    }
}
