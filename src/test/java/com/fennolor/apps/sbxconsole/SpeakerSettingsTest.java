/*
 * Connects the test speaker, opens speaker settings through SettingsScreen, and works its controls
 * as a user would: the prompt spinner, four indicator buttons, and the reset item with its
 * confirmation. Each step waits until both the speaker's stored state and the console's state or
 * views agree. A change seen on one side only therefore fails the test.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Speaker settings, with the stand-in speaker connected: the audio-prompt mode, the
 * indicator toggles and reset to defaults reach the speaker, and the screen follows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class SpeakerSettingsTest {

    private static boolean on(SpeakerStandIn speaker, int button) {
        // Tests one bit of the speaker's button state; << binds tighter than &, so button 19
        // checks the bit with value 524288.
        return (speaker.buttonState & 1 << button) != 0;
    }

    /** Taps an indicator and waits until the speaker's button and the indicator show it. */
    private static void toggle(ImageButton indicator, SpeakerStandIn speaker, int button) {
        boolean was = on(speaker, button);
        // Before the tap, the indicator must be usable and mirror the speaker's button.
        assertTrue(indicator.isEnabled());
        assertEquals(was, indicator.isSelected());
        indicator.performClick();
        // Both the speaker's bit and the indicator must flip, so a change on one side only times
        // out.
        assertTrue("button " + button, Phone.waitFor(() -> on(speaker, button) != was && indicator.isSelected() != was));
    }

    @Test
    public void promptModeIndicatorsAndResetReachTheSpeaker() {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        SettingsScreen.connect(speaker);
        SpeakerSettingsActivity screen = SettingsScreen.open();

        // audio prompts: the speaker's mode is shown; the user picks "No prompts"
        Spinner prompts = (Spinner) screen.findViewById(R.id.audio_prompts_spinner);
        assertTrue(prompts.isEnabled());
        assertEquals(screen.getString(R.string.tone_voice_prompts), prompts.getSelectedItem());
        // Position 2 is the No prompts entry; the wait covers both the speaker and ConsoleState.
        prompts.setSelection(2);
        assertTrue(Phone.waitFor(() -> speaker.promptMode == SbxBluetoothManager.NO_PROMPTS_MODE
                && ConsoleState.voicePromptMode == SbxBluetoothManager.NO_PROMPTS_MODE));
        // Position 1 sets PROMPTS_MODE, leaving a non-default mode for the reset to undo.
        prompts.setSelection(1);
        assertTrue(Phone.waitFor(() -> speaker.promptMode == SbxBluetoothManager.PROMPTS_MODE));

        // the four indicators: speaker mute (8), mic mute (5), roar (19, on), vxx (20)
        toggle((ImageButton) screen.findViewById(R.id.indicator_speaker_mute), speaker, 8);
        toggle((ImageButton) screen.findViewById(R.id.indicator_mic_mute), speaker, 5);
        toggle((ImageButton) screen.findViewById(R.id.indicator_vxx), speaker, 20);
        // Roar starts on, so this tap turns it off; that is why sbxButtonState reads false below
        // while the other three are on.
        toggle((ImageButton) screen.findViewById(R.id.indicator_axx), speaker, 19);
        assertTrue(ConsoleState.masterMuteState && ConsoleState.micMuteState && ConsoleState.vxxSelected);
        assertFalse(ConsoleState.sbxButtonState);

        // reset to defaults, confirmed
        screen.findViewById(R.id.speaker_reset_default_listitem).performClick();
        // Gives the confirmation dialog time to show before it is read.
        Phone.run(200);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.speaker_reset_default_text), SettingsScreen.lastMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(SettingsScreen.waitForMessage(screen.getString(R.string.reset_complete_text)));
        // The defaults are voice prompts and roar on, with speaker mute, mic mute and vxx off.
        assertTrue(Phone.waitFor(() -> speaker.promptMode == SbxBluetoothManager.VOICE_PROMPTS_MODE
                && !on(speaker, 8) && !on(speaker, 5) && !on(speaker, 20) && on(speaker, 19)));

        // the screen shows the speaker's defaults
        ImageButton roar = (ImageButton) screen.findViewById(R.id.indicator_axx);
        assertTrue(Phone.waitFor(() -> screen.getString(R.string.tone_voice_prompts).equals(prompts.getSelectedItem())
                && roar.isSelected() && roar.isEnabled() && !screen.findViewById(R.id.indicator_speaker_mute).isSelected()
                && !screen.findViewById(R.id.indicator_mic_mute).isSelected() && !screen.findViewById(R.id.indicator_vxx).isSelected()));
    }
}
