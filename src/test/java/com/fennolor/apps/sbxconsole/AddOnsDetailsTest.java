package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsDetailsTest {

    /** The last screen the activity started of the given kind. */
    static Intent started(Activity from, Class<?> type) {
        Intent found = null;
        for ( Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if ( intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()) ) {
                found = intent;
            }
        }
        return found;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAddOnWithTheInstructionsFromItsFile() throws Exception {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ActivityController<ConsoleActivity> console = AddOnsTabTest.openAddOnsTab(speaker);

        // the user taps Lamp's row in the available list
        View lamp = AddOnsTabTest.row(console.get(), "Lamp");
        GridView grid = (GridView) console.get().findViewById(R.id.available_list);
        grid.performItemClick(lamp, grid.getPositionForView(lamp), grid.getItemIdAtPosition(grid.getPositionForView(lamp)));
        Intent intent = started(console.get(), AddOnsDetailsActivity.class);
        console.pause().stop();
        AddOnsDetailsActivity details = Robolectric.buildActivity(AddOnsDetailsActivity.class, intent).setup().get();

        WebView page = (WebView) details.findViewById(R.id.webview);
        String instructions = AddOnsManager.getBasePath() + "html/html/instructions.html";
        assertTrue(Phone.waitFor(() -> ("file://" + instructions + "?langcode=" + AddOnsManager.getLanguageCode())
                .equals(shadowOf(page).getLastLoadedUrl())));
        assertEquals("<html><body>How to use Lamp</body></html>",
                new String(Files.readAllBytes(new File(instructions).toPath()), StandardCharsets.UTF_8));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("Lamp", text(details, R.id.item_appname));
        assertEquals("Acme Labs", text(details, R.id.item_publisher));
        assertTrue(text(details, R.id.item_publishdate).contains("2016"));
        assertEquals("Memory: 4.0 KB", text(details, R.id.item_memory));
        assertEquals("Install", text(details, R.id.item_button));

        // installed from its page, the add-on's settings page opens from the details button
        details.findViewById(R.id.item_button).performClick();
        assertTrue(Phone.waitFor(() -> AddOnsManager.isInstalled(AddOnsTabTest.LAMP, -1)
                && details.findViewById(R.id.item_details_button).getVisibility() == View.VISIBLE));
        assertTrue(AddOnsTabTest.onSpeaker(speaker).contains(AddOnsTabTest.LAMP));
        details.findViewById(R.id.item_details_button).performClick();
        assertTrue(Phone.waitFor(() -> ("file://" + AddOnsManager.getBasePath() + "html/html/settings.html?langcode="
                + AddOnsManager.getLanguageCode()).equals(shadowOf(page).getLastLoadedUrl())));
        assertEquals("Lamp", details.getSupportActionBar().getTitle().toString());
    }
}
