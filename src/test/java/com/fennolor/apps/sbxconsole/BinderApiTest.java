package com.fennolor.apps.sbxconsole;

import static com.fennolor.apps.sbxconsole.SdkClient.GET_CONFIG;
import static com.fennolor.apps.sbxconsole.SdkClient.GET_OPTIONS;
import static com.fennolor.apps.sbxconsole.SdkClient.GET_PARAMETERS;
import static com.fennolor.apps.sbxconsole.SdkClient.GET_VERSION;
import static com.fennolor.apps.sbxconsole.SdkClient.IS_CONNECTED;
import static com.fennolor.apps.sbxconsole.SdkClient.REGISTER_CALLBACK;
import static com.fennolor.apps.sbxconsole.SdkClient.SET_OPTIONS;
import static com.fennolor.apps.sbxconsole.SdkClient.SET_PARAMETERS;
import static com.fennolor.apps.sbxconsole.SdkClient.UNREGISTER_CALLBACK;
import static com.fennolor.apps.sbxconsole.SdkClient.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Another app binds to the console's service and reads and drives the speaker through
 * the binder's transactions, hearing back through its callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class BinderApiTest {

    @Test
    public void anotherAppReadsAndDrivesTheSpeakerThroughTheBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeakerStandIn speaker = Phone.pairSpeaker();

        // the other app binds and registers its callback
        ConsoleService service = Robolectric.buildService(ConsoleService.class).create().get();
        // The intent names the service class and carries bind_sbxconsolelink; onBind is called
        // directly with it, as a bind from outside would be.
        IBinder binder = service.onBind(new Intent().setClassName(app, ConsoleService.class.getName())
                .putExtra("bind_sbxconsolelink", true));
        // The descriptor must match SdkClient's, or the transaction codes the client sends would
        // not refer to this interface.
        assertEquals(SdkClient.DESCRIPTOR, binder.getInterfaceDescriptor());
        SdkClient client = new SdkClient(binder);
        // The client serves as its own callback, recording every callback it receives so that
        // last() and value() can read the callbacks back later.
        client.call(REGISTER_CALLBACK, client);
        // Registering is answered at once with an onComplete 80001 callback that carries
        // progress_sending_indeterminate.
        assertNotNull(client.last("onComplete 80001", "progress_sending_indeterminate"));

        // the console connects the speaker and tells the client its buttons, volume and battery
        assertTrue(Phone.waitFor(() -> client.last("onComplete 2", "volume_level") != null
                && client.last("onComplete 14", "battery_charging") != null
                && client.bundle(GET_OPTIONS, 0).containsKey("button_roar")));
        assertEquals(1, client.call(IS_CONNECTED).readInt());
        assertEquals(-94, client.call(GET_VERSION).readInt());
        Bundle config = client.bundle(GET_CONFIG);
        assertEquals(2, config.getInt("device_type"));
        assertEquals("SPEAKER IROAR", config.getString("device_name"));
        assertEquals(Phone.SPEAKER_ADDRESS, config.getString("device_mac_address"));
        assertEquals("1.02.07", config.getString("device_firmware_ver"));

        // Option id 0 is the buttons bundle; 1 marks a button that is on and 0 one that is off.
        Bundle buttons = client.bundle(GET_OPTIONS, 0);
        assertEquals(1, buttons.getInt("button_roar"));
        assertEquals(1, buttons.getInt("button_micbeam"));
        assertEquals(0, buttons.getInt("button_megaphone"));
        assertEquals(53, client.bundle(GET_OPTIONS, 2).getInt("volume_level"));
        Bundle battery = client.bundle(GET_OPTIONS, 14);
        assertEquals(76, battery.getInt("battery_level"));
        assertEquals(1, battery.getInt("battery_charging"));

        // device mode, SD card names and play mode: asked of the speaker at the first call,
        // answered through the callback and by the calls after it
        String[][] options = { { "3", "active_device_mode" }, { "5", "sdcard_playback_folder_name" },
                { "6", "sdcard_playback_file_info" }, { "7", "sdcard_recording_playback_folder_name" },
                { "8", "sdcard_recording_playback_file_info" }, { "12", "sdcard_record_playback_mode" } };
        // Each pair is an option id and the key its callback must carry; the first GET_OPTIONS for
        // these ids only starts a request to the speaker, so its returned bundle is ignored.
        for ( String[] option : options ) {
            client.bundle(GET_OPTIONS, Integer.parseInt(option[0]));
        }
        // Completes only when every id in the table has had its onComplete callback with its own
        // key.
        assertTrue(Phone.waitFor(() -> {
            for ( String[] option : options ) {
                if ( client.last("onComplete " + option[0], option[1]) == null ) {
                    return false;
                }
            }
            return true;
        }));
        // Asked again after the callbacks, GET_OPTIONS answers straight from what the speaker
        // sent, including the extra device_mode_sdcard_playback key.
        assertEquals(1, client.bundle(GET_OPTIONS, 3).getInt("active_device_mode"));
        assertEquals(1, client.bundle(GET_OPTIONS, 3).getInt("device_mode_sdcard_playback"));
        assertEquals("Music", client.bundle(GET_OPTIONS, 5).getString("sdcard_playback_folder_name"));
        assertEquals("01 Intro.mp3", client.bundle(GET_OPTIONS, 6).getString("sdcard_playback_file_info"));
        assertEquals("Recordings", client.bundle(GET_OPTIONS, 7).getString("sdcard_recording_playback_folder_name"));
        assertEquals("REC0001.WAV", client.bundle(GET_OPTIONS, 8).getString("sdcard_recording_playback_file_info"));
        assertEquals(0, client.bundle(GET_OPTIONS, 12).getInt("sdcard_record_playback_mode"));

        // the client drives the speaker: volume, megaphone button, SD playback, voice effects
        client.call(SET_OPTIONS, 2, of("volume_level", 10));
        client.call(SET_OPTIONS, 0, of("button_megaphone", 1));
        client.call(SET_OPTIONS, 3, of("active_device_mode", 2));
        client.call(SET_PARAMETERS, 2, of("voicefx_index", 3));
        client.call(SET_PARAMETERS, 3, of("megaphonefx_index", 5));
        assertTrue(Phone.waitFor(() -> speaker.volume == 3 && (speaker.buttonState & 1 << 18) != 0
                && speaker.deviceMode == 2 && speaker.recordProfile == 3 && speaker.megaphoneProfile == 5));
        // Checks the client side: options are echoed through onComplete, while the voice effect
        // comes back through onValueChanged 2.
        assertTrue(Phone.waitFor(() -> client.value("onComplete 2", "volume_level") == 10
                && client.value("onComplete 0", "button_megaphone") == 1
                && client.value("onComplete 3", "active_device_mode") == 2
                && client.value("onValueChanged 2", "voicefx_index") == 3));
        // After the set calls, GET_PARAMETERS returns the new voice and megaphone effect indexes.
        assertEquals(3, client.bundle(GET_PARAMETERS, 2).getInt("voicefx_index"));
        assertEquals(5, client.bundle(GET_PARAMETERS, 3).getInt("megaphonefx_index"));

        // done: with nothing of the console on screen, the speaker's link is let go
        client.call(UNREGISTER_CALLBACK, client);
        assertTrue(Phone.waitFor(() -> !SbxBluetoothManager.isConnectedToSbx()));
        assertTrue(ConsoleServiceStub.callbacks.isEmpty());
    }
}
