package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsStatusTest {

    /** The notice over the tab ("" while hidden), with its second line when that shows. */
    private static String notice(ConsoleActivity console) {
        View frame = console.findViewById(R.id.addons_no_sdcard_frame);
        // Empty while the frame is missing or hidden, so the polls can compare with "" to mean no
        // notice.
        if ( frame == null || frame.getVisibility() != View.VISIBLE ) {
            return "";
        }
        TextView second = (TextView) console.findViewById(R.id.addons_no_sdcard_text2);
        // The second line is added after " / " only while it is visible, so one string compare
        // covers both lines.
        return ((TextView) console.findViewById(R.id.addons_no_sdcard_text)).getText()
                + (second.getVisibility() == View.VISIBLE ? " / " + second.getText() : "");
    }

    private static boolean enabled(ConsoleActivity console, String name) {
        View row = AddOnsTabTest.row(console, name);
        // A row that isn't shown counts as disabled.
        return row != null && row.findViewById(R.id.item_button).isEnabled();
    }

    @Test
    public void theTabWaitsForTheSpeakersSdCard() throws Exception {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        speaker.addonStatus = 0x5;
        ActivityController<ConsoleActivity> controller = AddOnsTabTest.openAddOnsTab(speaker);
        ConsoleActivity console = controller.get();

        // the card is still being read: a notice, and no add-on can be moved
        assertTrue(Phone.waitFor(() -> notice(console).equals("Please wait…")));
        assertTrue(!enabled(console, "Lamp") && !enabled(console, "Echo"));

        // no card: the notice says so; back with a card, the tab can be used
        speaker.addonStatus = 0;
        controller.pause().resume();
        assertTrue(Phone.waitFor(() -> notice(console).equals(
                "No SD card in the speaker / Insert an SD card into the speaker to use add-ons.")));
        assertTrue(!enabled(console, "Lamp"));
        speaker.addonStatus = 0x3;
        controller.pause().resume();
        assertTrue(Phone.waitFor(() -> notice(console).isEmpty() && enabled(console, "Lamp") && enabled(console, "Echo")));
    }
}
