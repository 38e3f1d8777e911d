/*
 * Exercises PresetCatalog, AppPreferences, EffectsManager and DeviceManager below the Speaker
 * tab's views. The first two tests work on presets in memory and in preferences: a custom preset
 * stored in slot 0, together with the saved selection, becomes the active preset the next time the
 * cards load. The third test connects the test speaker and reads the parameters it received, keyed
 * "effect/parameter". It also flips the static sound-mode and smart-volume switches, setting them
 * back in finally blocks.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * The rules the Speaker tab's sound modes rest on: presets copied and compared (Pro Studio's
 * working copy), the personal preset stored and restored after a restart, and the parameters a
 * preset sends to the speaker, with the off preset while sound-mode effects are off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class SoundPresetRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCopyIsIndependentAndComparedByItsSettings() {
        // Loads the cards first so the catalog holds the built-in presets that the lookups below
        // return.
        DeviceManager.loadAllCards(context);
        EffectPreset gameOn = PresetCatalog.getEffectByName("gameon");
        // The lookup hands back the shared preset itself, so anything to be edited must come from
        // copyEffect.
        assertSame(EffectsManager.gameOnPreset, gameOn);

        EffectPreset copy = PresetCatalog.copyEffect(gameOn);
        copy.name = "";
        // The EQ curve is a new array, not shared with the source.
        assertNotSame(gameOn.eqGains, copy.eqGains);
        assertTrue("the name does not count", PresetCatalog.isSameEffect(copy, gameOn));
        copy.eqName = "GAMEON";
        assertTrue("EQ names compare without case", PresetCatalog.isSameEffect(copy, gameOn));

        copy.eqGains[1] = 9f;
        assertEquals("the source keeps its curve", 4f, gameOn.eqGains[1], 0f);
        // One band differing, 9 instead of 4 at band 1, is enough to make the presets differ.
        // Restoring it and changing only the Dialog+ level makes them differ too.
        assertFalse(PresetCatalog.isSameEffect(copy, gameOn));
        copy.eqGains[1] = 4f;
        copy.dialogPlusLevel = 0.5f;
        assertFalse(PresetCatalog.isSameEffect(copy, gameOn));

        assertFalse(PresetCatalog.isSameEffect(null, gameOn));
        copy.eqName = null;
        // A null first preset, or a null EQ name against a named one, compares as different rather
        // than throwing.
        assertFalse(PresetCatalog.isSameEffect(copy, gameOn));
        // an unknown name is the default preset
        assertSame(EffectsManager.blasterXPreset, PresetCatalog.getEffectByName("nothing"));
        assertSame(EffectsManager.blasterXPreset, PresetCatalog.getEffectByName(null));
    }

    @Test
    public void thePersonalPresetIsRestoredAfterARestart() {
        DeviceManager.loadAllCards(context);
        // Checked first, so the index found later can only come from the stored preset.
        assertFalse("no personal preset yet", PresetCatalog.keyList.contains("PersonalSound"));

        // what Pro Studio's save leaves behind: a copy of Cinemania, edited and stored
        EffectPreset edited = PresetCatalog.copyEffect(EffectsManager.cinemaniaPreset);
        edited.name = "PersonalSound";
        edited.surroundLevel = 0.66f;
        edited.surroundIndex = 2f;
        edited.eqGains[8] = -3f;
        edited.trebleGain = -3f;
        // Kept consistent with trebleGain as a percent of 9 dB: -3 / 9 × 100 is -33.33..., held as
        // the float -33.333336f.
        edited.treblePercent = -33.333336f;
        edited.eqName = "CustomEQ";
        // Slot 0 is the same slot findPresetIndex is asked about below.
        AppPreferences.saveCustomPreset(context, 0, edited);
        PresetCatalog.saveSelectedPreset(context, "PersonalSound");

        // the next start loads the cards again
        DeviceManager.setPendingLoad(true);
        DeviceManager.loadAllCards(context);
        // The loaded preset matches the stored one by settings, keeps its stored name, and is the
        // instance the catalog returns under that name.
        assertTrue(PresetCatalog.isSameEffect(edited, EffectsManager.activePreset));
        assertEquals("PersonalSound", EffectsManager.activePreset.name);
        assertSame(EffectsManager.activePreset, PresetCatalog.getEffectByName("PersonalSound"));
        int index = PresetCatalog.keyList.indexOf("PersonalSound");
        // Index 6 means positions 0 to 5 hold the built-in presets and the personal one comes
        // right after them.
        assertEquals("after the six built-in presets", 6, index);
        assertEquals(index, PresetCatalog.findPresetIndex(context, 0));
        assertEquals(context.getString(R.string.personal_sound), PresetCatalog.titleList.get(index));

        // a stored percent without its gain gets the gain back (percent of 9 dB)
        edited.bassGain = 0f;
        edited.bassPercent = 50f;
        AppPreferences.saveCustomPreset(context, 0, edited);
        EffectsManager.initPresets(context);
        // 50 percent of 9 dB gives 4.5 dB, compared within 1e-6.
        assertEquals(4.5f, EffectsManager.activePreset.bassGain, 1e-6f);
    }

    @Test
    public void theRestoredPresetGoesToTheSpeakerOnConnectAndOffSendsTheOffSettings() {
        // the last session chose a personal preset, edited from Cinemania
        EffectPreset edited = new EffectPreset();
        edited.name = "PersonalSound";
        edited.surroundEnabled = true;
        edited.surroundLevel = 0.66f;
        edited.surroundIndex = 2f;
        edited.crystalizerEnabled = true;
        edited.crystalizerLevel = 0.4f;
        edited.dialogPlusEnabled = true;
        edited.dialogPlusLevel = 0.5f;
        edited.hdsXBassEnabled = true;
        edited.hdsXBass = 1;
        edited.hdsLevelNumber = 35;
        edited.hdsXOverFreq = 150;
        edited.hdsUserEqEnabled = 1;
        edited.eqGains = new float[] { 2f, 4f, 4f, 0f, 2f, 2f, 0f, 0f, -3f, 0f };
        edited.eqName = "CustomEQ";
        AppPreferences.saveCustomPreset(context, 0, edited);
        PresetCatalog.saveSelectedPreset(context, "PersonalSound");

        // the speaker connects; the console sends the chosen effects (ConsoleHandler)
        SpeakerStandIn speaker = Phone.pairSpeaker();
        SbxBluetoothManager.saveConnectedDevice(context, Phone.speakerDevice());
        DeviceControl.refreshState(context);
        // Waiting on maxPayloadSize as well as the link means the speaker's own payload size is
        // known before commitAllEffects sends.
        assertTrue(Phone.waitFor(() -> DeviceControl.isConnected() && SbxBluetoothManager.maxPayloadSize == speaker.maxPayload));
        DeviceManager.commitAllEffects(context);

        // 24 parameters, in three frames of the speaker's payload size
        Map<String, Float> restored = new TreeMap<>();
        restored.put("150/0", 1f);
        restored.put("150/1", 0.66f);
        restored.put("150/2", 1f);
        restored.put("150/3", 0.4f);
        restored.put("150/4", 1f);
        // The X-Bass level number 35 goes out as 0.35, and the crossover 150 goes out unchanged as
        // 150.
        restored.put("150/5", 0.35f);
        restored.put("150/6", 150f);
        restored.put("150/9", 1f);
        restored.put("150/10", 0.5f);
        // hdsUserEqEnabled 1 goes out as 1 on parameter 24; with the ten bands and four
        // smart-volume values this makes the 24 expected.
        restored.put("150/24", 1f);
        for ( int band = 0; band < 10; band++ ) {
            restored.put("150/" + (11 + band), edited.eqGains[band]);
        }
        // with smart volume's Auto
        restored.put("150/7", 1f);
        restored.put("150/8", 0.5f);
        restored.put("150/112", 0f);
        restored.put("150/113", 0f);
        SpeakerTab.assertEffects(speaker, restored);

        // sound-mode effects off: whatever is chosen, the off preset goes out
        DeviceControl.speakerSoundModeEffectsOn = false;
        // The flags are static, so finally restores them even when an assertion fails, leaving
        // them on for whatever runs next.
        try {
            // GameOn is the preset asked for, yet every listed enable, level and band must read 0.
            PresetCatalog.applyPreset(context, "GameOn");
            Map<String, Float> off = new TreeMap<>();
            off.put("150/0", 0f);
            off.put("150/1", 0f);
            off.put("150/2", 0f);
            off.put("150/4", 0f);
            off.put("150/5", 0f);
            off.put("150/9", 0f);
            off.put("150/24", 0f);
            for ( int band = 0; band < 10; band++ ) {
                off.put("150/" + (11 + band), 0f);
            }
            SpeakerTab.assertEffects(speaker, off);
        } finally {
            DeviceControl.speakerSoundModeEffectsOn = true;
        }

        // smart volume off likewise: a chosen mode goes out as the off state
        DeviceControl.speakerSmartVolumeEnabled = false;
        try {
            SmartVolumeCards.applySelected(context, "Nightmode");
            Map<String, Float> off = new TreeMap<>();
            off.put("150/7", 0f);
            off.put("150/8", 0f);
            off.put("150/112", 0f);
            off.put("150/113", 0f);
            SpeakerTab.assertEffects(speaker, off);
        } finally {
            DeviceControl.speakerSmartVolumeEnabled = true;
        }
        SbxBluetoothManager.scheduleDelayedRequest(0);
    }
}
