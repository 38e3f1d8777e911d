/*
 * Moves to Sonic Bass, then edits its Dialog+ level in Pro Studio so that a PersonalSound preset
 * is made and sent. It then presses Revert and checks that the preference, the preset catalog, the
 * speaker's effects and the action bar title all return to Sonic Bass. The edit has to come before
 * Revert, so that Revert undoes a real change on the speaker.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * Pro Studio's revert: an edit of a built-in preset is saved as the personal preset; Revert brings
 * the built-in preset back, on the speaker too, and leaves no personal preset behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class ProStudioRevertTest {

    @Test
    public void revertBringsTheBuiltInPresetBack() {
        SpeakerTab tab = new SpeakerTab();
        tab.choose(R.string.sound_mode, tab.text(R.string.sonic_bass));
        tab.console.onBackPressed();
        // Lets the choice reach the speaker before the card is expanded.
        Phone.run(500);

        View soundMode = tab.card(R.string.sound_mode);
        soundMode.findViewById(R.id.item_expand).performClick();
        Phone.run(500);
        // the Dialog+ dial of the card opens Pro Studio on its Dialog+ page
        soundMode.findViewById(R.id.infographic_dialogplus_layout).performClick();
        View dialogPlus = tab.shown(R.id.prostudio_dialogplus);
        // Page 2 is Dialog+, the same index ProStudioTest selects for it.
        assertEquals(2, tab.proStudioPages().getCurrentItem());
        // The dial is measured by its shorter side, so a tap 10 % down, in the middle, lands on
        // the dial's top.
        int side = Math.min(dialogPlus.getWidth(), dialogPlus.getHeight());
        SpeakerTab.tap(dialogPlus, side / 2f, side * 0.1f);
        assertEquals("PersonalSound", AppPreferences.getSpeakerSoundMode(tab.console));
        Map<String, Float> edited = new TreeMap<>();
        edited.put("150/9", 1f);
        edited.put("150/10", 0.5f);
        // The edit moves 150/9 and 150/10, the keys that ProStudioTest fills from
        // dialogPlusEnabled and dialogPlusLevel.
        tab.assertSpeakerEffects(edited);

        assertTrue(shadowOf(tab.console).clickMenuItem(R.id.prostudio_revert));
        Phone.run(500);
        assertEquals("SonicBass", AppPreferences.getSpeakerSoundMode(tab.console));
        assertFalse(PresetCatalog.keyList.contains("PersonalSound"));
        Map<String, Float> sonicBass = new TreeMap<>();
        float[] curve = { 2f, 6f, 6f, 1f, 0f, 0f, 0f, 0f, 0f, 0f };
        for ( int band = 0; band < 10; band++ ) {
            // Band b goes to key 150/(11 + b): band 0 to 150/11 and band 9 to 150/20.
            sonicBass.put("150/" + (11 + band), curve[band]);
        }
        sonicBass.put("150/1", 0.33f);
        // Dialog+ goes back to 0 on both keys, which undoes the edit.
        sonicBass.put("150/9", 0f);
        sonicBass.put("150/10", 0f);
        tab.assertSpeakerEffects(sonicBass);
        assertEquals(tab.text(R.string.sonic_bass), tab.console.getSupportActionBar().getTitle().toString());
    }
}
