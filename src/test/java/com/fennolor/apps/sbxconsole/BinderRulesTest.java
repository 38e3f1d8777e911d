package com.fennolor.apps.sbxconsole;

import static com.fennolor.apps.sbxconsole.SdkClient.GET_OPTIONS;
import static com.fennolor.apps.sbxconsole.SdkClient.GET_PARAMETERS;
import static com.fennolor.apps.sbxconsole.SdkClient.REGISTER_CALLBACK;
import static com.fennolor.apps.sbxconsole.SdkClient.SET_OPTIONS;
import static com.fennolor.apps.sbxconsole.SdkClient.SET_PARAMETERS;
import static com.fennolor.apps.sbxconsole.SdkClient.UNREGISTER_CALLBACK;
import static com.fennolor.apps.sbxconsole.SdkClient.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The binder API's rules: ids it does not know, clients that die, the speaker changing, and the
 * disconnect-if-unused broadcast of the maker's other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BinderRulesTest {

    /**
     * The broadcast other apps send; its PROCESS_ID extra holds the sender's pid, which decides
     * whether the request is ignored.
     */
    private static final String DISCONNECT = "com.fennolor.apps.action.DISCONNECT_BTDEVICE_IF_UNUSED";

    @Test
    public void unknownIdsDeadClientsSpeakerChangesAndReleaseRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ServiceController<ConsoleService> controller = Robolectric.buildService(ConsoleService.class).create();
        // Bound without the bind_sbxconsolelink extra that BinderApiTest uses.
        IBinder binder = controller.get().onBind(new Intent().setClassName(app, ConsoleService.class.getName()));
        SdkClient client = new SdkClient(binder);
        // Two clients share one binder, and each registers its own callback object.
        SdkClient other = new SdkClient(binder);
        client.call(REGISTER_CALLBACK, client);
        other.call(REGISTER_CALLBACK, other);
        assertTrue(Phone.waitFor(() -> client.last("onComplete 2", "volume_level") != null));

        // ids the service does not know: empty answers, nothing sent to the speaker
        Bundle unknown = client.bundle(GET_OPTIONS, 99);
        assertNotNull(unknown);
        assertTrue(unknown.isEmpty());
        assertTrue(client.bundle(GET_PARAMETERS, 99).isEmpty());
        // None of these calls should reach the speaker: unknown ids, a null bundle, and device
        // mode 7.
        client.call(SET_OPTIONS, 99, of("volume_level", 0));
        client.call(SET_PARAMETERS, 99, of("voicefx_index", 4));
        client.call(SET_OPTIONS, 2, (Object) null);
        client.call(SET_OPTIONS, 3, of("active_device_mode", 7));
        // Only the volume step is expected to move the speaker, and waiting for its result gives
        // the earlier calls time to have shown up had they been sent.
        client.call(SET_OPTIONS, 2, of("volume_level_step", 1));
        assertTrue(Phone.waitFor(() -> speaker.volume == 18));
        assertEquals(0, speaker.recordProfile);
        assertEquals(1, speaker.deviceMode);

        // a client whose process died is dropped at the next event; the other still hears it
        other.alive = false;
        client.call(SET_OPTIONS, 2, of("volume_level", 10));
        assertTrue(Phone.waitFor(() -> client.value("onComplete 2", "volume_level") == 10));
        // The dead client never gets the new volume, while the live one does, and only one
        // callback is left registered.
        assertNotEquals(10, other.value("onComplete 2", "volume_level"));
        assertEquals(1, ConsoleServiceStub.callbacks.size());

        // a second client that leaves keeps the link for the one still registered
        SdkClient leaving = new SdkClient(binder);
        leaving.call(REGISTER_CALLBACK, leaving);
        leaving.call(UNREGISTER_CALLBACK, leaving);
        Phone.run(500);
        assertTrue(SbxBluetoothManager.isConnectedToSbx());

        // the speaker connects again: the client is told the device changed
        assertNull(client.last("onDataChanged", null));
        // An A2DP connected broadcast for the speaker makes the receiver ask for a service start.
        // Robolectric only records that start, so the test delivers the recorded intent to the
        // controller by hand.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, Phone.speakerDevice()));
        shadowOf(Looper.getMainLooper()).idle();
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(Phone.waitFor(() -> client.last("onDataChanged", null) != null));

        // another app asks to disconnect the speaker if unused: this process's own request is
        // ignored, another's releases the link while nothing of the console is on screen
        assertTrue(Phone.waitFor(SbxBluetoothManager::isConnectedToSbx));
        // This process's own pid: the request is ignored and the link stays up.
        app.sendBroadcast(new Intent(DISCONNECT).putExtra("com.fennolor.apps.extra.PROCESS_ID", Process.myPid()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SbxBluetoothManager.isConnectedToSbx());
        // Adding 1 gives a pid that is not this process's, so the request counts as coming from
        // another app and releases the link.
        app.sendBroadcast(new Intent(DISCONNECT).putExtra("com.fennolor.apps.extra.PROCESS_ID", Process.myPid() + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.waitFor(() -> !SbxBluetoothManager.isConnectedToSbx()));
    }
}
