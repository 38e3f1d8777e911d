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

    /** A tap on the add-on's row in the available list opens its page. */
    static ActivityController<AddOnsDetailsActivity> tapRow(ActivityController<ConsoleActivity> console, String name) {
        View[] shown = new View[1];
        assertTrue(Phone.waitFor(() -> (shown[0] = AddOnsTabTest.row(console.get(), name)) != null));
        View row = shown[0];
        GridView grid = (GridView) console.get().findViewById(R.id.available_list);
        int position = grid.getPositionForView(row);
        grid.performItemClick(row, position, grid.getItemIdAtPosition(position));
        return AddOnsTabTest.openedPage(console);
    }

    private static String url(String page) {
        return "file://" + AddOnsManager.getBasePath() + "html/html/" + page + "?langcode=" + AddOnsManager.getLanguageCode();
    }

    private static String file(String page) throws Exception {
        return new String(Files.readAllBytes(new File(AddOnsManager.getBasePath() + "html/html/" + page).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void showsTheAddOnWithTheInstructionsFromItsFile() throws Exception {
        AddonFiles.onPhone("vinyl.ipk", AddonFiles.legacy("com.example.vinyl", "0.9.0", "Vinyl"));
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ActivityController<ConsoleActivity> console = AddOnsTabTest.openAddOnsTab(speaker);

        // the user taps Lamp's row in the available list
        ActivityController<AddOnsDetailsActivity> lamp = tapRow(console, "Lamp");
        AddOnsDetailsActivity details = lamp.get();
        WebView page = (WebView) details.findViewById(R.id.webview);
        assertTrue(Phone.waitFor(() -> url("instructions.html").equals(shadowOf(page).getLastLoadedUrl())));
        assertEquals("<html><body>How to use Lamp</body></html>", file("instructions.html"));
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
        assertTrue(Phone.waitFor(() -> url("settings.html").equals(shadowOf(page).getLastLoadedUrl())));
        assertEquals("Lamp", details.getSupportActionBar().getTitle().toString());

        // the page's script posts to the add-on on the speaker and gets its answer
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("DashBoardJS");
        assertEquals(0, bridge.postAddonDataString(7, "volume up"));
        assertTrue(Phone.waitFor(() -> "javascript:postAddonDataCallback(7, 0, 1, 'volume up')".equals(shadowOf(page).getLastLoadedUrl())));
        assertEquals(0, bridge.postAddonDataBinary(8, "\u0001\u00ff"));
        assertTrue(Phone.waitFor(() -> "javascript:postAddonDataCallback(8, 0, 2, '\\u0001\\u00ff')".equals(shadowOf(page).getLastLoadedUrl())));
        // a transaction id out of range, and more than 256 bytes, are refused
        assertEquals(1, bridge.postAddonDataString(40000, "volume up"));
        assertEquals(3, bridge.postAddonDataBinary(9, new String(new char[257])));

        // an add-on file of the older format (no file header) has its pages too, not the last one's
        AddOnsTabTest.back(console, lamp);
        AddOnsDetailsActivity vinyl = tapRow(console, "Vinyl").get();
        WebView vinylPage = (WebView) vinyl.findViewById(R.id.webview);
        assertTrue(Phone.waitFor(() -> url("instructions.html").equals(shadowOf(vinylPage).getLastLoadedUrl())));
        assertEquals("<html><body>How to use Vinyl</body></html>", file("instructions.html"));
        assertEquals("Vinyl", text(vinyl, R.id.item_appname));
    }
}
