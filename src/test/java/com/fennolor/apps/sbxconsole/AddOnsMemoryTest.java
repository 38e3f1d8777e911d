/*
 * Checks how the Add-ons tab handles a speaker without room for an add-on. First the memory runs
 * out after the tab has read it, so the speaker refuses the transfer. Then the app already knows
 * and refuses before sending anything. Both times the speaker keeps only Echo and Beat, and Lamp
 * still offers Install.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsMemoryTest {

    private static String space(ConsoleActivity console) {
        TextView space = (TextView) console.findViewById(R.id.installed_space_used);
        // Empty string while the view is absent, so the polling below can call it before the tab
        // is built.
        return space == null ? "" : space.getText().toString();
    }

    @Test
    public void anAddOnWithoutRoomOnTheSpeakerIsNotInstalled() throws Exception {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ActivityController<ConsoleActivity> controller = AddOnsTabTest.openAddOnsTab(speaker);
        ConsoleActivity console = controller.get();
        assertTrue(Phone.waitFor(() -> space(console).equals("2.0 MB available")));

        // the speaker's memory filled up since the tab read it: the speaker refuses the file
        speaker.addonMemory = 2 * 4096 + 1000;
        AddOnsTabTest.press(console, "Lamp");
        ActivityController<AddOnsDetailsActivity> page = AddOnsTabTest.openedPage(controller);
        assertTrue(Phone.waitFor(() -> AddOnsTransferTest.alert().equals("Not enough memory on the speaker.")));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(Phone.waitFor(() -> AddOnsTabTest.shows(page.get(), "Install")));
        AddOnsTabTest.back(controller, page);
        assertEquals(List.of(AddOnsTabTest.ECHO, AddOnsTabTest.BEAT), AddOnsTabTest.onSpeaker(speaker));
        assertTrue(Phone.waitFor(() -> space(console).equals("1000 B available")));

        // knowing there is no room, the app refuses at once: nothing is sent, no page opens
        AddOnsTabTest.press(console, "Lamp");
        assertTrue(Phone.waitFor(() -> AddOnsTransferTest.alert().equals("Not enough memory on the speaker.")));
        // Time is run so that any page the app would still open has been started before the check.
        Phone.run(1000);
        // A null result from started means no details page was started.
        assertNull(AddOnsDetailsTest.started(console, AddOnsDetailsActivity.class));
        assertEquals(List.of(AddOnsTabTest.ECHO, AddOnsTabTest.BEAT), AddOnsTabTest.onSpeaker(speaker));
        assertEquals("Install", AddOnsTabTest.button(console, "Lamp"));
    }
}
