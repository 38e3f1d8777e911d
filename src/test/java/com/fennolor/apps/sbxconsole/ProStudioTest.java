/*
 * Edits every Pro Studio control in one pass, starting from the EQ dial of the sound-mode card.
 * The edits are a Rock curve, the two ends of the bass and treble sliders, a surround level and a
 * Dialog+ level. After each step the personal preset in slot 0 is expected to hold the result. At
 * the end the same values must be on the speaker, must survive a process end through
 * PresetCatalog.pendingEffect, and must be named on the sound-mode card.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * In Pro Studio the user edits the EQ, bass, treble, surround and dialog+; each edit is
 * saved as the personal preset, which is chosen and sent to the speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class ProStudioTest {

    @Test
    public void proStudioEditsBecomeThePersonalPresetOnTheSpeaker() {
        SpeakerTab tab = new SpeakerTab();
        View soundMode = tab.card(R.string.sound_mode);
        soundMode.findViewById(R.id.item_expand).performClick();
        Phone.run(500);
        soundMode.findViewById(R.id.infographic_eq_layout).performClick();

        // EQ tab: the Rock curve, then bass up to +9 and treble down to -9 (the slider ends)
        Spinner eq = (Spinner) tab.shown(R.id.prostudio_eq_spinner);
        for ( int i = 0; i < eq.getCount(); i++ ) {
            if ( tab.text(R.string.rock).equals(eq.getItemAtPosition(i).toString()) ) {
                eq.setSelection(i);
            }
        }
        // Lets the selection handler save the curve before slot 0 is read.
        Phone.run(500);
        EffectPreset rock = AppPreferences.loadCustomPreset(tab.console, 0);
        assertEquals("Rock", rock.eqName);
        assertArrayEquals(new float[] { -1, -1, 1, 2, -1, -1, 0, 0, 4, 4 }, rock.eqGains, 0f);
        View bass = tab.shown(R.id.prostudio_bass);
        // One pixel inside the right end of the bass slider gives its top value, +9.
        SpeakerTab.tap(bass, bass.getWidth() - 1, bass.getHeight() / 2f);
        View treble = tab.shown(R.id.prostudio_treble);
        // x = 1 is the left end of the treble slider, which gives -9.
        SpeakerTab.tap(treble, 1, treble.getHeight() / 2f);

        // Surround tab: the dial's right side (level 2); Dialog+ tab: its top (level 1)
        ViewPager pages = tab.proStudioPages();
        pages.setCurrentItem(1);
        View surround = tab.shown(R.id.prostudio_surround);
        // The shorter side keeps the tap on the dial when the view is not square; the point (0.9
        // side, side / 2) is on its right side.
        int side = Math.min(surround.getWidth(), surround.getHeight());
        SpeakerTab.tap(surround, side * 0.9f, side / 2f);
        pages.setCurrentItem(2);
        View dialogPlus = tab.shown(R.id.prostudio_dialogplus);
        side = Math.min(dialogPlus.getWidth(), dialogPlus.getHeight());
        SpeakerTab.tap(dialogPlus, side / 2f, side * 0.1f);

        // stored as the personal preset and chosen
        EffectPreset saved = AppPreferences.loadCustomPreset(tab.console, 0);
        assertEquals("PersonalSound", saved.name);
        assertEquals("PersonalSound", AppPreferences.getSpeakerSoundMode(tab.console));
        assertEquals(9f, saved.bassGain, 0f);
        assertEquals(-9f, saved.trebleGain, 0f);
        // Bass and treble land in EQ bands 1 and 8, replacing Rock's -1 and 4 there.
        assertEquals(9f, saved.eqGains[1], 0f);
        assertEquals(-9f, saved.eqGains[8], 0f);
        assertTrue(saved.surroundEnabled);
        // The right side of the surround dial, level 2, is stored as 0.66; the top of the Dialog+
        // dial, level 1, is stored as 0.5.
        assertEquals(0.66f, saved.surroundLevel, 0f);
        assertTrue(saved.dialogPlusEnabled);
        assertEquals(0.5f, saved.dialogPlusLevel, 0f);
        // and sent: the speaker's effects are the saved preset's
        Map<String, Float> sent = new TreeMap<>();
        // The keys pair up as surround on 150/0 and 150/1, Dialog+ on 150/9 and 150/10, and the
        // ten bands on 150/11 to 150/20.
        sent.put("150/0", 1f);
        sent.put("150/1", 0.66f);
        sent.put("150/9", 1f);
        sent.put("150/10", 0.5f);
        for ( int band = 0; band < 10; band++ ) {
            sent.put("150/" + (11 + band), saved.eqGains[band]);
        }
        tab.assertSpeakerEffects(sent);

        // the system ends the process while Pro Studio shows: the screen comes back with the preset
        tab.restoreAfterProcessEnd();
        // The restored screen takes its preset from PresetCatalog.pendingEffect, which still holds
        // the +9 bass.
        assertEquals(9f, PresetCatalog.pendingEffect.bassGain, 0f);

        // back on the cards, the sound-mode card names it
        tab.console.onBackPressed();
        // Uses waitFor because the card text changes only after the looper runs.
        assertTrue(Phone.waitFor(() -> tab.cardShows(R.string.sound_mode, tab.text(R.string.personal_sound))));
    }
}
