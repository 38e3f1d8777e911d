/*
 * Helpers for the speaker settings tests. connect brings the test speaker to the state the screen
 * needs, open then starts SpeakerSettingsActivity, and the dialog readers report what the screen
 * showed. Call connect before open so the screen starts with the speaker's state already read.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.fennolor.standin.SpeakerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The speaker settings screen with the stand-in speaker connected, for the speaker settings and
 * firmware tests (run with @Config(shadows = ShadowSpeakerDevice.class)).
 */
final class SettingsScreen {

    private SettingsScreen() {
    }

    /** Connects the paired stand-in as ConsoleService does and waits until its state is read. */
    static void connect(SpeakerStandIn speaker) {
        Context context = RuntimeEnvironment.getApplication();
        // The speaker must already be paired; saving it as the connected device and refreshing
        // state starts the exchange with it.
        SbxBluetoothManager.saveConnectedDevice(context, Phone.speakerDevice());
        DeviceControl.refreshState(context);
        // Waiting on the battery level and button mask, not just the link, makes sure the
        // speaker's replies were processed before the screen opens.
        assertTrue("speaker connected", Phone.waitFor(() -> DeviceControl.isConnected()
                && ConsoleState.voicePromptMode >= 0 && ConsoleState.firmwareVersion != null
                && ConsoleState.hwButtonSupportMask == speaker.buttonSupport && ConsoleState.batteryLevel == speaker.battery));
    }

    /** Opens speaker settings as the console's drawer does. */
    static SpeakerSettingsActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SpeakerSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SpeakerSettingsActivity screen = Robolectric.buildActivity(SpeakerSettingsActivity.class, intent).setup().get();
        // Lets the screen's posted work run, so the assert below sees whether it closed itself on
        // start.
        Phone.run(500);
        assertTrue("settings stay open", !screen.isFinishing());
        return screen;
    }

    /** The message of the dialog shown last, or null. */
    static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a message that has gone away reads as null.
        if ( !(dialog instanceof AlertDialog) || !dialog.isShowing() ) {
            return null;
        }
        CharSequence message = ((ShadowAlertDialog) shadowOf(dialog)).getMessage();
        return message == null ? null : message.toString();
    }

    /** Waits for a dialog showing this message. */
    static boolean waitForMessage(String message) {
        // message must not be null, since equals is called on it.
        return Phone.waitFor(() -> message.equals(lastMessage()));
    }

    /**
     * Unlike lastMessage, searches every dialog shown so far, dismissed ones too, for an exact
     * message match.
     */
    static boolean shown(String message) {
        for ( Dialog dialog : ShadowDialog.getShownDialogs() ) {
            CharSequence text = dialog instanceof AlertDialog ? ((ShadowAlertDialog) shadowOf(dialog)).getMessage() : null;
            if ( text != null && message.equals(text.toString()) ) {
                return true;
            }
        }
        return false;
    }
}
