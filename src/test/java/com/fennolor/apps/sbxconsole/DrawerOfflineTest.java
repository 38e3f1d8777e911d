/*
 * Starts the console with no speaker paired and no speaker shadow, then checks the drawer rows on
 * the console, About and speaker settings screens, reusing the rows, tap and assertOpens helpers
 * of DrawerTest. Without a speaker the first row reads as the app's title instead of a speaker
 * name, and the speaker settings row drops out.
 */
package com.fennolor.apps.sbxconsole;

import static com.fennolor.apps.sbxconsole.DrawerTest.assertOpens;
import static com.fennolor.apps.sbxconsole.DrawerTest.rows;
import static com.fennolor.apps.sbxconsole.DrawerTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The drawers with no speaker: the reduced lists, whose rows still open what they say. */
@RunWith(RobolectricTestRunner.class)
public class DrawerOfflineTest {

    @Test
    public void withoutSpeakerTheDrawersLeaveOutSpeakerSettings() {
        ConsoleActivity console = DrawerTest.startConsole();
        List<String> reduced = List.of("Speaker Console", "Bluetooth Settings", "Walkthrough", "About",
                "Companion Apps", "iRoar Remote Assistant", "iRoar Megaphone");
        assertEquals(reduced, rows(console));
        Intent toWalkthrough = tap(console, "Walkthrough");
        assertOpens(WalkthroughActivity.class, toWalkthrough);
        // From the drawer with no speaker, the walkthrough is asked for in mode 2.
        assertEquals(2, toWalkthrough.getIntExtra("mode", -1));
        assertOpens(AboutActivity.class, tap(console, "About"));

        // About: the same list, and no speaker section
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(reduced, rows(about));
        // About hides its speaker section when nothing is connected.
        assertEquals(View.GONE, about.findViewById(R.id.about_speaker).getVisibility());
        assertOpens(WalkthroughActivity.class, tap(about, "Walkthrough"));
        assertOpens(ConsoleActivity.class, tap(about, "Speaker Console"));

        // speaker settings: its basic list
        SpeakerSettingsActivity settings = Robolectric.buildActivity(SpeakerSettingsActivity.class).setup().get();
        // Even offline, the speaker settings list has no Bluetooth row.
        assertEquals(List.of("Speaker Console", "Walkthrough", "About",
                "Companion Apps", "iRoar Remote Assistant", "iRoar Megaphone"), rows(settings));
        assertOpens(AboutActivity.class, tap(settings, "About"));
        // Tapping About also finishes speaker settings.
        assertTrue(settings.isFinishing());
    }
}
