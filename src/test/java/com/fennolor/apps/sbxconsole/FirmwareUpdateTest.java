/*
 * Runs the whole firmware update against a FirmwareServerStandIn and a paired SpeakerStandIn. The
 * system property points the app at the server. A tap on the settings item fetches the offer and
 * the release notes, and the dialog's positive button downloads the image and sends it to the
 * speaker. The test then compares what the speaker received with the published bytes, byte for
 * byte, and checks the manager's end state. The @After method undoes the property and stops the
 * server, so the next test starts without either.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.fennolor.standin.FirmwareServerStandIn;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Speaker settings checks the firmware server for an update, shows its release notes,
 * downloads the image and sends it to the speaker, which receives the whole file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class FirmwareUpdateTest {

    /**
     * Created inside the test, so it is still null if the test fails before that point; stopServer
     * checks for this.
     */
    private FirmwareServerStandIn server;

    @After
    public void stopServer() {
        // Cleared before the server is stopped, so the host set by the test does not reach later
        // tests even if stop throws.
        System.clearProperty("sbxconsole.firmware.host");
        if ( server != null ) {
            server.stop();
        }
    }

    /** Whether ConsoleService was started to post the firmware notification. */
    static boolean notificationAsked() {
        Intent started;
        // Each call removes the next recorded service start from the queue. Starts before a match
        // are consumed and lost, and those after it are left for later readers such as
        // Phone.serve.
        while ( (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null ) {
            if ( started.getComponent().getClassName().equals(ConsoleService.class.getName())
                    && started.getBooleanExtra("fire_notification", false) ) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checksDownloadsAndUpgradesTheSpeaker() throws Exception {
        byte[] image = new byte[3000];
        // A fixed seed makes the 3000 bytes the same on every run, so a mismatch can be
        // reproduced.
        new Random(11).nextBytes(image);
        server = new FirmwareServerStandIn();
        // The fourth argument is the battery percent the release needs, as
        // FirmwareUpgradeRulesTest shows; 30 is below the speaker's 76.
        server.publish("speaker_iroar", "1.03.00", "1.00.00", 30, image);
        System.setProperty("sbxconsole.firmware.host", server.host());

        SpeakerStandIn speaker = Phone.pairSpeaker();
        SettingsScreen.connect(speaker);
        SpeakerSettingsActivity screen = SettingsScreen.open();

        // the user taps "firmware update": the server offers 1.03.00 with its release notes
        screen.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        // The size text is 3000 / 1024 = 2.93, with two decimals and KB, as the offer message is
        // expected to show it.
        String offer = screen.getString(R.string.firmware_available_text, "1.03.00", "2.93KB");
        assertTrue(SettingsScreen.waitForMessage(offer));
        assertEquals(1, ConsoleState.firmwareUpdateState);
        assertTrue(notificationAsked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        WebView notes = (WebView) dialog.findViewById(R.id.webview);
        String notesUrl = shadowOf(notes).getLastLoadedUrl();
        // The notes path is built from the model, the locale en and the offered version. Fetching
        // it directly proves the server answers the page the WebView was pointed at.
        assertEquals("http://" + server.host() + "/fwupdate/version_2/speaker_iroar/locale/en/speaker_iroar_1.03.00.html", notesUrl);
        assertEquals(200, ((HttpURLConnection) new URL(notesUrl).openConnection()).getResponseCode());

        // "update now": the image is downloaded and sent to the speaker block by block
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.update_complete_text)));
        // requests records the paths the server was asked for, so this proves the 1.03.00 .zif
        // image was fetched.
        assertTrue(server.requests.contains("speaker_iroar/speaker_iroar_1.03.00.zif"));
        assertEquals(image.length, speaker.firmwareSize);
        assertArrayEquals(image, speaker.firmwareFile.toByteArray());
        // After a complete transfer the sending flag is down and the progress reads 100.
        assertTrue(!SbxBluetoothManager.firmwareSending && SbxBluetoothManager.upgradeProgress == 100);
    }
}
