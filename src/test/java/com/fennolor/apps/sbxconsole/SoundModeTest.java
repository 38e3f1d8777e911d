/*
 * Drives the Speaker tab as a user would and picks Game On on the sound-mode card. It then checks
 * the speaker's parameters, the stored mode and the card's label.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * On the Speaker tab the user picks a sound-mode preset; the speaker's effects become the
 * preset's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class SoundModeTest {

    @Test
    public void aPickedSoundModeGoesToTheSpeaker() {
        SpeakerTab tab = new SpeakerTab();

        // Opens the card's panel and taps the choice whose label is the Game On string.
        tab.choose(R.string.sound_mode, tab.text(R.string.game_on));

        // Game On: surround on at level 2, crystalizer, X-Bass at its level 50, no dialog+, its EQ curve
        Map<String, Float> sent = new TreeMap<>();
        sent.put("150/0", 1f);
        sent.put("150/1", 0.66f);
        sent.put("150/2", 1f);
        sent.put("150/4", 1f);
        sent.put("150/5", 0.5f);
        sent.put("150/9", 0f);
        float[] curve = { 2f, 4f, 3f, -2f, -2f, 0f, 2f, -3f, 4.5f, 0f };
        for ( int band = 0; band < 10; band++ ) {
            // The ten EQ bands go to parameters 11 to 20 of effect 150.
            sent.put("150/" + (11 + band), curve[band]);
        }
        // Values are compared with Float.equals, so each must match the speaker's bit for bit.
        tab.assertSpeakerEffects(sent);
        assertEquals("GameOn", AppPreferences.getSpeakerSoundMode(tab.console));

        // back on the cards, the sound-mode card names it
        tab.console.onBackPressed();
        // The card label changes only after the panel closes, hence the wait.
        assertTrue(Phone.waitFor(() -> tab.cardShows(R.string.sound_mode, tab.text(R.string.game_on))));
    }
}
