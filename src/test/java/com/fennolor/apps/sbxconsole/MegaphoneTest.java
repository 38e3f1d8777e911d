/*
 * Opens the popup console straight from a POPUP start of ConsoleService and moves to the Megaphone
 * tab while the speaker's megaphone is off. It then drives the hidden unlock by counting touches
 * on the off card's icon. A touch elsewhere on the card must reset the count, so all 28 touches
 * must come in an unbroken run before the Megaphone FX card appears with the speaker's current
 * effect. Picking an effect from its panel must reach both the speaker and ConsoleState, and must
 * leave the speaker's record profile alone.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * The floating console's Megaphone tab. With the speaker's megaphone switched off the tab
 * shows its off card; 28 taps on its icon unlock the effect list, and the effect picked there goes
 * to the speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class MegaphoneTest {

    private static final String OFF_CARD = "The megaphone is off";

    @Test
    public void tapsOnTheIconUnlockTheMegaphoneEffects() {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        // the speaker's megaphone was left on the Yell effect (id 18)
        speaker.megaphoneProfile = 18;
        Context context = RuntimeEnvironment.getApplication();
        Intent popup = new Intent("com.fennolor.apps.sbxconsole.action.POPUP").setClass(context, ConsoleService.class);
        // Started directly with start id 1 rather than through Phone.start. The POPUP intent is
        // passed at build time, so the service opens the floating window.
        Robolectric.buildService(ConsoleService.class, popup).create().startCommand(0, 1);
        assertTrue(Phone.waitFor(() -> DeviceControl.isConnected() && ConsoleState.voiceFocusEnabled
                && CardTaps.popupWindow() != null && CardTaps.shown(CardTaps.popupWindow(), "Megaphone") != null));
        View window = CardTaps.popupWindow();
        // This is the precondition for the off card: bit 18 of buttonState is clear and
        // megaphoneEnabled is false.
        assertTrue((speaker.buttonState & 1 << 18) == 0 && !ConsoleState.megaphoneEnabled);

        CardTaps.tap(window, "Megaphone");
        assertTrue(Phone.waitFor(() -> CardTaps.shown(window, OFF_CARD) != null));
        View card = CardTaps.card(window, OFF_CARD);
        View icon = card.findViewById(R.id.item_icon);

        // 27 taps are not enough, and a touch on the card beside the icon starts the count again
        for ( int i = 0; i < 27; i++ ) {
            // Each touch lands at the icon's centre and counts once.
            CardTaps.touch(icon, icon.getWidth() / 2f, icon.getHeight() / 2f);
        }
        // Lets pending touch handling run before checking that the off card is still there.
        Phone.run(500);
        assertNotNull(CardTaps.shown(window, OFF_CARD));
        // Two pixels inside the card's bottom-right corner, away from the icon. This touch resets
        // the count, so the next icon touch counts as 1.
        CardTaps.touch(card, card.getWidth() - 2f, card.getHeight() - 2f);
        CardTaps.touch(icon, icon.getWidth() / 2f, icon.getHeight() / 2f);
        Phone.run(500);
        assertNotNull(CardTaps.shown(window, OFF_CARD));

        // 1 + 27 = 28 touches in an unbroken run, which is enough to unlock the effects.
        for ( int i = 0; i < 27; i++ ) {
            CardTaps.touch(icon, icon.getWidth() / 2f, icon.getHeight() / 2f);
        }
        assertTrue(Phone.waitFor(() -> CardTaps.shown(window, "Megaphone FX") != null));
        assertNull(CardTaps.shown(window, OFF_CARD));
        // The card shows the speaker's profile 18 by its name.
        assertEquals("Yell", CardTaps.cardText(window, "Megaphone FX"));

        // the effect list opens undimmed, and the effect picked goes to the speaker
        CardTaps.tap(window, "Megaphone FX");
        assertTrue(Phone.waitFor(() -> CardTaps.panelShown(window)));
        assertEquals(1f, CardTaps.panel(window).getAlpha(), 0f);
        CardTaps.pick(window, "Robot");
        assertTrue(Phone.waitFor(() -> speaker.megaphoneProfile == 17 && ConsoleState.megaphoneProfile == 17));
        // The megaphone pick leaves the speaker's record profile at 0.
        assertEquals(0, speaker.recordProfile);
    }
}
