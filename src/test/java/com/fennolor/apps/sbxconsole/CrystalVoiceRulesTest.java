package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What the Crystal Voice panels apply reaches the speaker: smart voice and voice focus as effect
 * parameters (id 149), voice effects as the recording profile, the off cards as off settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class CrystalVoiceRulesTest {

    /**
     * True only when the speaker has been sent this parameter and the value matches exactly; a
     * parameter never sent gives false instead of a null unboxing.
     */
    private static boolean is(SpeakerStandIn speaker, String param, float value) {
        Float sent = speaker.effects.get(param);
        return sent != null && sent == value;
    }

    @Test
    public void panelChoicesReachTheSpeaker() {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        Context context = RuntimeEnvironment.getApplication();
        // as ConsoleReceiver and ConsoleService do when the speaker connects
        SbxBluetoothManager.saveConnectedDevice(context, Phone.speakerDevice());
        DeviceControl.refreshState(context);
        // Waits until the refresh has connected and reported voice focus enabled before any panel
        // is applied.
        assertTrue(Phone.waitFor(() -> DeviceControl.isConnected() && ConsoleState.voiceFocusEnabled));

        // smart voice (the near / far panel): on, with the far or the near level
        VoiceSvmCards.applyNearFarState(context, "Far");
        // Far turns the feature on and sends 90 as the level; Near then changes only the level, to
        // 30.
        assertTrue(Phone.waitFor(() -> is(speaker, "149/44", 1f) && is(speaker, "149/45", 90f)));
        VoiceSvmCards.applyNearFarState(context, "Near");
        assertTrue(Phone.waitFor(() -> is(speaker, "149/45", 30f)));

        // voice focus: focus on with its gain, then all around (off)
        OmniFocusCards2.applySelected(context, "Focus");
        assertTrue(Phone.waitFor(() -> is(speaker, "149/6", 1f) && is(speaker, "149/10", 1f) && is(speaker, "149/8", 6f)));
        OmniFocusCards2.applySelected(context, "OmniDirection");
        assertTrue(Phone.waitFor(() -> is(speaker, "149/6", 0f)));

        // voice effects: Yell carries id 18; the Neutral card (off) sends the off profile 0
        VoiceFxCards.applyEffectState(context, "on", 18);
        assertTrue(Phone.waitFor(() -> speaker.recordProfile == 18 && ConsoleState.recordProfile == 18));
        // Off goes out as profile 0 with the state string "off", and the megaphone profile stays 0
        // throughout.
        VoiceFxCards.applyEffectState(context, "off", 0);
        assertTrue(Phone.waitFor(() -> speaker.recordProfile == 0 && ConsoleState.recordProfile == 0));
        assertEquals(0, speaker.megaphoneProfile);
    }
}
