package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.fennolor.standin.FirmwareServerStandIn;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The rules of the firmware check from speaker settings, with a speaker running 10.00.00:
 * versions compare number by number, an update whose MinVersion the speaker is below leads to
 * the release named by MinVersion, and a server error is reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class FirmwareCheckRulesTest {

    private FirmwareServerStandIn server;

    /**
     * Clears the property and stops the server after each test, so a later test's connection does
     * not reach a stopped server.
     */
    @After
    public void stopServer() {
        System.clearProperty("sbxconsole.firmware.host");
        if ( server != null ) {
            server.stop();
        }
    }

    @Test
    public void checkComparesVersionsFollowsMinVersionAndReportsServerErrors() throws Exception {
        server = new FirmwareServerStandIn();
        System.setProperty("sbxconsole.firmware.host", server.host());
        SpeakerStandIn speaker = Phone.pairSpeaker();
        speaker.firmware = new int[][] { { 10, 0, 0, 1 } };
        SettingsScreen.connect(speaker);
        // Connecting reads the version from the speaker; the first three numbers of 10, 0, 0, 1
        // show zero-padded as 10.00.00.
        assertEquals("10.00.00", ConsoleState.firmwareVersion);
        SpeakerSettingsActivity screen = SettingsScreen.open();

        // 9.05.00 is older than 10.00.00, though it sorts after it as text
        server.publish("speaker_iroar", "9.05.00", "9.00.00", 30, new byte[1024]);
        screen.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.no_update_text)));
        // State 0 goes with no offer, and state 1 below goes with an offer.
        assertEquals(0, ConsoleState.firmwareUpdateState);
        assertTrue(FirmwareUpdateTest.notificationAsked());

        // 12.00.00 needs 10.20.00 first: that one is offered
        server.publish("speaker_iroar", "10.20.00", "9.00.00", 30, new byte[2048]);
        server.publish("speaker_iroar", "12.00.00", "10.20.00", 30, new byte[4096]);
        server.requests.clear();
        screen.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        // The check follows MinVersion: 12.00.00 requires 10.20.00, which the speaker is below, so
        // 10.20.00 is offered with its size, 2048 bytes shown as 2.00KB.
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.firmware_available_text, "10.20.00", "2.00KB")));
        assertEquals(1, ConsoleState.firmwareUpdateState);
        // The default descriptor is fetched first, then the descriptor of the release to offer.
        assertEquals("[speaker_iroar/speaker_iroar_default.json, speaker_iroar/speaker_iroar_10.20.00.json]", server.requests.toString());
        // Declining the offer closes the dialog before the next click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the server fails
        server.failWith = 500;
        screen.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.error_update_firmware_no_network)));
    }
}
