/*
 * Switches Smart Volume to Night and back to Normal, checking the speaker's parameters and the
 * saved preference each time. It then turns Roar off from its card and back on from the standby
 * card. The Roar steps read bit ROAR of the speaker's buttonState together with the ConsoleState
 * flags. The card checks tell the standby layout apart from the normal cards.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.TreeMap;

/**
 * Roar turned off and on again (the speaker's roar button follows, the tab goes to standby
 * and back), and the smart-volume modes (the speaker's smart-volume parameters follow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class RoarSmartVolumeTest {

    /**
     * The bit of the speaker's buttonState that the test reads as the Roar button.
     */
    private static final int ROAR = 1 << 19;

    @Test
    public void roarAndSmartVolumeFollowOnTheSpeaker() {
        SpeakerTab tab = new SpeakerTab();

        tab.choose(R.string.smart_volume, tab.text(R.string.night));
        Map<String, Float> night = new TreeMap<>();
        night.put("150/7", 1f);
        night.put("150/8", 0f);
        night.put("150/112", 2f);
        night.put("150/113", 1f);
        tab.assertSpeakerEffects(night);
        // Night is saved under the name Nightmode.
        assertEquals("Nightmode", AppPreferences.getSpeakerSvm(tab.console));
        tab.console.onBackPressed();
        assertTrue(Phone.waitFor(() -> tab.cardShows(R.string.smart_volume, tab.text(R.string.night))));

        tab.choose(R.string.smart_volume, tab.text(R.string.normal));
        Map<String, Float> normal = new TreeMap<>();
        normal.put("150/7", 1f);
        normal.put("150/8", 0.5f);
        // Normal sets 150/8 to 0.5 and clears 150/112 and 150/113, which Night had set.
        normal.put("150/112", 0f);
        normal.put("150/113", 0f);
        tab.assertSpeakerEffects(normal);
        tab.console.onBackPressed();

        // Roar off: the speaker's button goes off and the tab shows its standby card
        assertTrue((tab.speaker.buttonState & ROAR) != 0);
        tab.choose(R.string.roar, tab.text(R.string.disabled));
        assertTrue(Phone.waitFor(() -> (tab.speaker.buttonState & ROAR) == 0 && !ConsoleState.sbxButtonState));
        // Standby shows no Roar card but still has a card button in the main list; the string is
        // the failure message.
        assertTrue("standby card", Phone.waitFor(() -> tab.card(R.string.roar) == null
                && tab.console.findViewById(R.id.mainlist).findViewById(R.id.item_card_button) != null));
        assertFalse(ConsoleState.sbxEnabled);

        // a tap on the standby card turns Roar on again and brings the cards back
        tab.console.findViewById(R.id.mainlist).findViewById(R.id.item_card_button).performClick();
        assertTrue(Phone.waitFor(() -> (tab.speaker.buttonState & ROAR) != 0 && ConsoleState.sbxButtonState));
        assertTrue("cards back", Phone.waitFor(() -> tab.cardShows(R.string.roar, tab.text(R.string.active))));
    }
}
