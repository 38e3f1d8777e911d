/*
 * Drives add-on transfers between the phone and a paired speaker through the console's add-ons
 * tab, and checks that a failed or stopped transfer leaves no file on the phone and no add-on on
 * the speaker. The one test puts a large packed file on the phone, pairs a speaker and opens the
 * tab. It sets the speaker's corruptFiles flag so copies and installs arrive altered, then clears
 * it and runs them again on a clean link. All steps share one speaker, console and tab, so each
 * step starts from the state the previous one left, such as Echo already copied before Bulk is
 * tried.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;
import com.fennolor.util.Murmur3Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsTransferTest {

    /**
     * The Murmur3 hash of the bulk add-on's appid, in the same form as AddOnsTabTest.LAMP, so the
     * speaker's list can be checked for it.
     */
    private static final int BULK = Murmur3Hash.hash("com.example.bulk");

    /** The message of the alert on screen, or "". */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" both when no alert was ever shown and when the latest one is no longer showing,
        // so waitFor polls never meet a null and a dismissed alert stops matching.
        return dialog == null || !dialog.isShowing() ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void corruptedAndCancelledTransfersLeaveNothingBehind() throws Exception {
        // The 12000-byte block of type 0 makes this file much larger than the others, so its
        // install runs long enough to be interrupted with Back partway through.
        AddonFiles.onPhone("bulk.ipk", AddonFiles.packed(4096,
                new Object[] { 3, AddonFiles.manifest("com.example.bulk", "1.0.0", "Bulk") },
                new Object[] { 4, AddonFiles.pages("Bulk") }, new Object[] { 0, new byte[12000] }));
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ActivityController<ConsoleActivity> controller = AddOnsTabTest.openAddOnsTab(speaker);
        ConsoleActivity console = controller.get();

        // a copy whose data arrives altered fails its checksum: nothing is stored, Copy is offered again
        speaker.corruptFiles = true;
        // While corruptFiles is set, the copy fails its checksum: the page ends on Copy and no
        // file named from the appid and version appears under the base path.
        AddOnsTabTest.press(console, "Echo");
        AddOnsTabTest.onDetailsPage(controller, "Copy");
        assertFalse(new File(AddOnsManager.getBasePath(), "com.example.echo_1.0.0.ipk").exists());
        assertTrue(Phone.waitFor(() -> AddOnsTabTest.button(console, "Echo").equals("Copy")));

        // an install whose data arrives altered is refused by the speaker
        AddOnsTabTest.press(console, "Lamp");
        ActivityController<AddOnsDetailsActivity> page = AddOnsTabTest.openedPage(controller);
        assertTrue(Phone.waitFor(() -> alert().equals("The add-on file is invalid.")));
        // The alert is dismissed here so that later alert() polls start from an empty message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(Phone.waitFor(() -> AddOnsTabTest.shows(page.get(), "Install")));
        assertFalse(AddOnsTabTest.onSpeaker(speaker).contains(AddOnsTabTest.LAMP));
        AddOnsTabTest.back(controller, page);

        // on a clean link the copy goes through
        speaker.corruptFiles = false;
        AddOnsTabTest.press(console, "Echo");
        AddOnsTabTest.onDetailsPage(controller, "Uninstall");
        assertTrue(new File(AddOnsManager.getBasePath(), "com.example.echo_1.0.0.ipk").isFile());

        // an install left with Back while it runs is stopped, and the speaker drops what it got
        AddOnsTabTest.press(console, "Bulk");
        ActivityController<AddOnsDetailsActivity> bulk = AddOnsTabTest.openedPage(controller);
        // A scale above zero is taken as the sign that the transfer has begun, so Back arrives in
        // the middle of the install rather than before it.
        assertTrue(Phone.waitFor(() -> AddonPackage.scale > 0));
        bulk.get().onBackPressed();
        assertTrue(Phone.waitFor(() -> AddOnsTabTest.shows(bulk.get(), "Install")));
        // Back during an install stops the transfer but keeps the details page: the page is not
        // finishing and offers Install again.
        assertFalse(bulk.get().isFinishing());
        assertFalse(AddOnsTabTest.onSpeaker(speaker).contains(BULK));
        AddOnsTabTest.back(controller, bulk);

        // and it takes the next install whole
        AddOnsTabTest.press(console, "Lamp");
        AddOnsTabTest.onDetailsPage(controller, "Uninstall");
        assertTrue(AddOnsTabTest.onSpeaker(speaker).contains(AddOnsTabTest.LAMP));
        assertFalse(AddOnsTabTest.onSpeaker(speaker).contains(BULK));
        assertTrue(Phone.waitFor(() -> AddOnsTabTest.button(console, "Bulk").equals("Install")));
    }
}
