/*
 * Drives three failed upgrades in a row on one screen and one server. Each round republishes
 * 10.00.00, taps the update item again to get a fresh offer, and presses update now. The battery
 * round must stop before the image is requested. The server-error round must leave the speaker
 * with no announced size. The cancel round must stop a transfer already under way and leave no
 * completion message. The rounds depend on their order, since failWith and the published release
 * carry over from one round to the next.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules of the upgrade, with a speaker running 9.00.00 offered 10.00.00 (newer, number by
 * number): a battery below the release's level stops it, a server error is reported, and a
 * cancelled transfer is cancelled on the speaker too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class FirmwareUpgradeRulesTest {

    private FirmwareServerStandIn server;

    @After
    public void stopServer() {
        System.clearProperty("sbxconsole.firmware.host");
        if ( server != null ) {
            server.stop();
        }
    }

    /** Checks for an update and waits for the offer of 10.00.00. */
    private static void check(SpeakerSettingsActivity screen, String size) {
        // Every round needs a new check, because the offer dialog of the previous round is gone.
        // size is the text the offer shows for the published image.
        screen.findViewById(R.id.speaker_firmware_update_listitem).performClick();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.firmware_available_text, "10.00.00", size)));
    }

    private static void updateNow() {
        // Presses the positive button of the latest alert dialog, which is the offer check has
        // just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void upgradeStopsOnLowBatteryServerErrorAndCancel() throws Exception {
        server = new FirmwareServerStandIn();
        System.setProperty("sbxconsole.firmware.host", server.host());
        SpeakerStandIn speaker = Phone.pairSpeaker();
        // The first three numbers give the running version 9.00.00, which is below the offered
        // 10.00.00.
        speaker.firmware = new int[][] { { 9, 0, 0, 1 } };
        SettingsScreen.connect(speaker);
        SpeakerSettingsActivity screen = SettingsScreen.open();

        // the release needs 90 % battery; the speaker has 76 %
        server.publish("speaker_iroar", "10.00.00", "9.00.00", 90, new byte[1024]);
        // 1024 / 1024 = 1.00, so the offer reads 1.00KB.
        check(screen, "1.00KB");
        updateNow();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.update_error_low_battery)));
        // The .zif was never asked for, because the battery rule stops the upgrade before the
        // download.
        assertFalse(server.requests.contains("speaker_iroar/speaker_iroar_10.00.00.zif"));

        // the server fails to give the image
        byte[] image = new byte[30 * 1024];
        // Republished with a 30 % requirement, which the speaker's 76 % meets, and a 30 × 1024
        // byte image that the offer shows as 30.00KB.
        server.publish("speaker_iroar", "10.00.00", "9.00.00", 30, image);
        check(screen, "30.00KB");
        // Set only after the offer has loaded, so the check still succeeds and the 500 falls on
        // what update now asks for.
        server.failWith = 500;
        updateNow();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.error_update_firmware)));
        // Nothing was announced to the speaker, so its size stays 0.
        assertEquals(0, speaker.firmwareSize);

        // the user cancels the transfer
        server.failWith = 0;
        check(screen, "30.00KB");
        updateNow();
        // Waits until bytes have reached the speaker and the latest dialog is the progress dialog
        // with the transfer title. This makes the cancel land in the middle of a transfer.
        assertTrue(Phone.waitFor(() -> speaker.firmwareReceived > 0
                && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && screen.getString(R.string.transferring_firwmare_title).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString())));
        Dialog transfer = ShadowDialog.getLatestDialog();
        ((ProgressDialog) transfer).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling clears the manager's sending flag and brings the speaker's received count
        // back to 0. The announced size still keeps the full image length.
        assertTrue(Phone.waitFor(() -> !SbxBluetoothManager.firmwareSending && speaker.firmwareReceived == 0));
        assertEquals(image.length, speaker.firmwareSize);
        // Gives 1.5 s of looper and thread time for a late completion to appear before the
        // negative checks run.
        Phone.run(1500);
        assertFalse(transfer.isShowing());
        assertFalse(SettingsScreen.shown(screen.getString(R.string.update_complete_text)));
    }
}
