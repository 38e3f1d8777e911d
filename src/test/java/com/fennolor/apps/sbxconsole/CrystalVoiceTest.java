package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The console's Crystal Voice tab. Its cards open their selection panels; what the user
 * picks there goes to the speaker, and the cards show what the speaker reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class CrystalVoiceTest {

    /**
     * The bit of the speaker's button state that the test reads as the mic beam.
     */
    private static final int MIC_BEAM = 1 << 4;

    @Test
    public void crystalVoiceCardsDriveTheSpeaker() {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        // the speaker was left on the Yell voice effect (id 18) and with its mic beam focused
        speaker.recordProfile = 18;
        Context context = RuntimeEnvironment.getApplication();
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class,
                new Intent(context, ConsoleActivity.class).putExtra("no_splash", true)).setup().get();
        View root = console.getWindow().getDecorView();
        // The tab card is tapped only once the console is connected and has read voice focus as
        // both enabled and on.
        assertTrue(Phone.waitFor(() -> DeviceControl.isConnected() && ConsoleState.voiceFocusEnabled
                && ConsoleState.voiceFocusState && CardTaps.shown(root, "Crystal Voice") != null));

        CardTaps.tap(root, "Crystal Voice");
        assertTrue(Phone.waitFor(() -> CardTaps.shown(root, "Voice FX") != null));
        assertEquals("Yell", CardTaps.cardText(root, "Voice FX"));
        assertEquals("Focus", CardTaps.cardText(root, "Mic Beam"));

        // voice effects: Robot (id 17) goes to the speaker and comes back
        CardTaps.tap(root, "Voice FX");
        assertTrue(Phone.waitFor(() -> CardTaps.panelShown(root)));
        CardTaps.pick(root, "Robot");
        assertTrue(Phone.waitFor(() -> speaker.recordProfile == 17 && ConsoleState.recordProfile == 17));
        // Back closes the panel so the next card can be tapped.
        console.onBackPressed();

        // mic beam: all around turns the speaker's mic beam off, and with it Crystal Voice: the
        // panel closes and the tab shows its off card
        CardTaps.tap(root, "Mic Beam");
        assertTrue(Phone.waitFor(() -> CardTaps.panelShown(root)));
        CardTaps.pick(root, "Omni Direction");
        assertTrue(Phone.waitFor(() -> (speaker.buttonState & MIC_BEAM) == 0 && !ConsoleState.voiceFocusEnabled
                && CardTaps.shown(root, "Crystal Voice is off") != null));

        // the off card turns it on again: the mic beam focuses, and the cards show the speaker
        CardTaps.tap(root, "Crystal Voice is off");
        assertTrue(Phone.waitFor(() -> (speaker.buttonState & MIC_BEAM) != 0 && ConsoleState.voiceFocusEnabled
                && CardTaps.shown(root, "Mic Beam") != null));
        assertEquals("Focus", CardTaps.cardText(root, "Mic Beam"));
        // The effect picked earlier survives the off and on cycle: the card still shows the name
        // for id 17.
        assertEquals("Robot", CardTaps.cardText(root, "Voice FX"));
    }
}
