package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The drawer of the console, About and speaker settings screens, with the speaker
 * connected: each row opens what it says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class DrawerTest {

    /**
     * Runs once before any test in the class, so the firmware check on every connection reads this
     * host.
     */
    @BeforeClass
    public static void pointTheFirmwareServerHere() {
        // nothing listens there: the app's own firmware checks on connecting go nowhere else
        System.setProperty("sbxconsole.firmware.host", "127.0.0.1:1");
    }

    /**
     * Package names of the two companion apps; only the megaphone is installed in the test, so the
     * remote's row leads to the store.
     */
    static final String REMOTE = "com.fennolor.apps.sbxremote";
    static final String MEGAPHONE = "com.fennolor.apps.sbxmegaphone";

    /** The console as the splash opens it, its tabs shown. */
    static ConsoleActivity startConsole() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class).putExtra("no_splash", true);
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) console.findViewById(R.id.pager);
        // Returns once the pager has its adapter or the bottom bar is visible, so it serves both
        // the connected and the offline tests.
        assertTrue(Phone.waitFor(() -> pager.getAdapter() != null || console.findViewById(R.id.bottombar).getVisibility() == View.VISIBLE));
        return console;
    }

    /** The drawer's row labels, as the list shows them. */
    static List<String> rows(Activity screen) {
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        List<String> labels = new ArrayList<>();
        for ( int i = 0; i < drawer.getAdapter().getCount(); i++ ) {
            // Each row is inflated fresh through the adapter, so labels come from the data even
            // for rows scrolled out of view.
            TextView text = (TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawerlist_item_text);
            labels.add(text.getText().toString());
        }
        return labels;
    }

    /** Taps the row with the label and returns what the screen started (null for nothing). */
    static Intent tap(Activity screen, String label) {
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        int position = rows(screen).indexOf(label);
        // A missing label fails here rather than clicking position -1.
        assertTrue("no row " + label, position >= 0);
        ListAdapter adapter = drawer.getAdapter();
        // Disabled rows, such as the section header, fail here instead of being clicked.
        assertTrue(label + " can be tapped", adapter.isEnabled(position));
        // The next started activity is read right after the click; a row that only closes the
        // drawer gives null.
        drawer.performItemClick(adapter.getView(position, null, drawer), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The toolbar's home (drawer) button. */
    static View homeButton(Activity screen) {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for ( int i = 0; i < toolbar.getChildCount(); i++ ) {
            // The first ImageButton child of the toolbar is taken as the navigation button.
            if ( toolbar.getChildAt(i) instanceof ImageButton ) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no home button");
    }

    /** Runs the looper, drawing the drawer's frames as the display would, until done holds. */
    static boolean drawUntil(DrawerLayout layout, BooleanSupplier done) {
        return Phone.waitFor(() -> {
            // computeScroll advances the drawer's settle animation by one frame on each poll.
            layout.computeScroll();
            return done.getAsBoolean();
        });
    }

    static void assertOpens(Class<? extends Activity> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Every in-app screen is opened with CLEAR_TOP, so a copy already on the stack is reused.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    static void assertStorePage(String packageName, Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A companion app that is not installed leads to the store page for its package id.
        assertEquals("market://details?id=" + packageName, started.getDataString());
    }

    /** Installs a companion app with its launcher screen. */
    static ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the
        // package to this activity, as it would for an installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    @Test
    public void eachDrawerRowOpensWhatItSays() {
        Phone.pairSpeaker();
        ComponentName megaphone = install(MEGAPHONE);
        ConsoleActivity console = startConsole();
        // The first row becomes the speaker name only once connected; until then it is the offline
        // title.
        assertTrue(Phone.waitFor(() -> rows(console).get(0).equals("SPEAKER IROAR")));

        // the console's drawer: the full list with the speaker connected
        assertEquals(List.of("SPEAKER IROAR", "Bluetooth Settings", "Speaker Settings", "Walkthrough", "About",
                "Companion Apps", "iRoar Remote Assistant", "iRoar Megaphone"), rows(console));
        ListView drawer = (ListView) console.findViewById(R.id.drawer_list);
        // The companion apps row is a header and cannot be tapped.
        assertFalse(drawer.getAdapter().isEnabled(rows(console).indexOf("Companion Apps")));
        // the home button opens the drawer (the title shows the app meanwhile); a row closes it
        DrawerLayout drawerLayout = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        View panel = console.findViewById(R.id.drawer_panel);
        homeButton(console).performClick();
        assertTrue(drawUntil(drawerLayout, () -> drawerLayout.isDrawerOpen(panel) && "Speaker Console".contentEquals(console.getSupportActionBar().getTitle())));
        // Tapping the current screen's own row starts nothing and only closes the drawer, which
        // restores the title.
        assertNull(tap(console, "SPEAKER IROAR"));
        assertTrue(drawUntil(drawerLayout, () -> !drawerLayout.isDrawerVisible(panel) && "SPEAKER IROAR".contentEquals(console.getSupportActionBar().getTitle())));
        // back closes an open drawer before anything else
        homeButton(console).performClick();
        assertTrue(drawUntil(drawerLayout, () -> drawerLayout.isDrawerOpen(panel)));
        console.onBackPressed();
        assertTrue(drawUntil(drawerLayout, () -> !drawerLayout.isDrawerVisible(panel)));
        assertFalse(console.isFinishing());
        // The Bluetooth row starts the system settings action, not a component.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, tap(console, "Bluetooth Settings").getAction());
        assertOpens(SpeakerSettingsActivity.class, tap(console, "Speaker Settings"));
        assertOpens(AboutActivity.class, tap(console, "About"));
        assertStorePage(REMOTE, tap(console, "iRoar Remote Assistant"));
        // The installed megaphone app is launched directly through its component.
        assertEquals(megaphone, tap(console, "iRoar Megaphone").getComponent());
        // the download mark shows for the companion app that is not installed
        int remoteRow = rows(console).indexOf("iRoar Remote Assistant");
        int megaphoneRow = rows(console).indexOf("iRoar Megaphone");
        assertEquals(View.VISIBLE, drawer.getAdapter().getView(remoteRow, null, drawer).findViewById(R.id.drawerlist_item_download).getVisibility());
        assertEquals(View.GONE, drawer.getAdapter().getView(megaphoneRow, null, drawer).findViewById(R.id.drawerlist_item_download).getVisibility());

        // the walkthrough from the drawer has all eight pages and returns to the console
        Intent toWalkthrough = tap(console, "Walkthrough");
        assertOpens(WalkthroughActivity.class, toWalkthrough);
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, toWalkthrough).setup().get();
        ViewPager pages = (ViewPager) walkthrough.findViewById(R.id.pager);
        // There are eight pages; the button on the last page, index 7, leads back.
        assertEquals(8, pages.getAdapter().getCount());
        pages.setCurrentItem(7);
        Phone.run(300);
        walkthrough.findViewById(R.id.button).performClick();
        Intent back = shadowOf(walkthrough).getNextStartedActivity();
        assertOpens(ConsoleActivity.class, back);
        // Opened from the drawer, the walkthrough returns without either done marker.
        assertFalse(back.hasExtra("walkthrough1_done") || back.hasExtra("walkthrough2_done"));

        // About's drawer: the same rows; About itself stays under the walkthrough only
        Intent toAbout = new Intent(console, AboutActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertEquals(rows(console), rows(about));
        DrawerLayout aboutDrawer = (DrawerLayout) about.findViewById(R.id.drawer_layout);
        View aboutPanel = about.findViewById(R.id.drawer_frame);
        homeButton(about).performClick();
        assertTrue(drawUntil(aboutDrawer, () -> aboutDrawer.isDrawerOpen(aboutPanel) && "Speaker Console".contentEquals(about.getSupportActionBar().getTitle())));
        // About's own row starts nothing, like the console's own row.
        assertNull(tap(about, "About"));
        assertTrue(drawUntil(aboutDrawer, () -> !aboutDrawer.isDrawerVisible(aboutPanel) && "About".contentEquals(about.getSupportActionBar().getTitle())));
        assertOpens(WalkthroughActivity.class, tap(about, "Walkthrough"));
        // The walkthrough opens over About, which stays alive.
        assertFalse(about.isFinishing());
        assertStorePage(REMOTE, tap(about, "iRoar Remote Assistant"));
        assertEquals(megaphone, tap(about, "iRoar Megaphone").getComponent());
        assertOpens(SpeakerSettingsActivity.class, tap(about, "Speaker Settings"));
        // Speaker settings and the speaker row both finish About, so about2 and about3 are fresh
        // instances for the remaining rows.
        assertTrue(about.isFinishing());
        AboutActivity about2 = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertOpens(ConsoleActivity.class, tap(about2, "SPEAKER IROAR"));
        assertTrue(about2.isFinishing());
        AboutActivity about3 = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, tap(about3, "Bluetooth Settings").getAction());

        // the speaker settings' drawer (it has no Bluetooth row)
        Intent toSettings = new Intent(console, SpeakerSettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SpeakerSettingsActivity settings = Robolectric.buildActivity(SpeakerSettingsActivity.class, toSettings).setup().get();
        assertEquals(List.of("SPEAKER IROAR", "Speaker Settings", "Walkthrough", "About",
                "Companion Apps", "iRoar Remote Assistant", "iRoar Megaphone"), rows(settings));
        assertNull(tap(settings, "Speaker Settings"));
        // The walkthrough keeps speaker settings alive, while About and the speaker row finish it.
        assertOpens(WalkthroughActivity.class, tap(settings, "Walkthrough"));
        assertFalse(settings.isFinishing());
        assertStorePage(REMOTE, tap(settings, "iRoar Remote Assistant"));
        assertEquals(megaphone, tap(settings, "iRoar Megaphone").getComponent());
        assertOpens(AboutActivity.class, tap(settings, "About"));
        assertTrue(settings.isFinishing());
        // Rebuilt because tapping About finished the previous instance.
        settings = Robolectric.buildActivity(SpeakerSettingsActivity.class, toSettings).setup().get();
        assertOpens(ConsoleActivity.class, tap(settings, "SPEAKER IROAR"));
        assertTrue(settings.isFinishing());
    }
}
