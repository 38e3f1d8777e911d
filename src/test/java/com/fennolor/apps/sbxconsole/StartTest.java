/*
 * Robolectric tests that follow the app's start from the launcher splash to the console, with time
 * and background work driven through Phone after Phone.pairSpeaker: run lets the given
 * milliseconds pass, and waitFor polls a condition. Each activity is built from the intent the
 * previous one was seen to start, so the chain splash, console, walkthrough and back to the
 * console is followed as the system would route it. What the first start records persists in the
 * process: the walkthroughs counted as done are why the second start skips them, and the full
 * splash playing only once is why method order is fixed.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;

import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The launcher's splash, the first-run walkthrough, and the console with drawer and tabs. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the full splash plays once per process (first)
@Config(shadows = ShadowSpeakerDevice.class)
public class StartTest {

    /**
     * Runs once, before any activity of this class is built; as a system property, the address
     * stays set for the rest of the JVM, other test classes included.
     */
    @BeforeClass
    public static void pointTheFirmwareServerHere() {
        // nothing listens there: the app's own firmware checks on connecting go nowhere else
        System.setProperty("sbxconsole.firmware.host", "127.0.0.1:1");
    }

    @Test
    public void firstStartPlaysSplashAndWalkthroughThenConsole_secondStartGoesStraightToConsole() {
        Phone.pairSpeaker();

        // the launcher: the logo tune is loaded and, once the system has it, played
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The pool is created during setup, and the tune plays only after the shadow reports
        // R.raw.creative as loaded (success true), so this call must come before the clock moves.
        assertNotNull(splash.soundPool);
        shadowOf(splash.soundPool).notifyResourceLoaded(R.raw.creative, true);
        // Timeline of the first start: at 1600 ms the tune has played and the logo holds its
        // animation; at 3600 ms the splash image is visible; at 5100 ms, just past five seconds,
        // the console is started. The null checks at the earlier points show nothing is handed
        // over too soon.
        Phone.run(1600);
        assertTrue(shadowOf(splash.soundPool).wasResourcePlayed(R.raw.creative));
        ImageView logo = (ImageView) splash.findViewById(R.id.splash_logo);
        assertTrue(logo.getDrawable() instanceof AnimationDrawable);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // then the logo gives way to the splash image, and after five seconds the splash hands
        // over to the console and closes
        Phone.run(2000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_image).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());
        Phone.run(1500);
        Intent toConsole = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), toConsole.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // first run: the console shows the intro walkthrough (mode 0) over it
        ActivityController<ConsoleActivity> consoleController = Robolectric.buildActivity(ConsoleActivity.class, toConsole).setup();
        ConsoleActivity console = consoleController.get();
        Intent toWalkthrough = shadowOf(console).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), toWalkthrough.getComponent().getClassName());
        assertEquals(0, toWalkthrough.getIntExtra("mode", -1));
        // Stopped as the system would stop it when the walkthrough covers it; the same controller
        // is resumed later instead of building a second console.
        consoleController.pause().stop();

        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, toWalkthrough).setup().get();
        ViewPager pages = (ViewPager) walkthrough.findViewById(R.id.pager);
        assertEquals(5, pages.getAdapter().getCount());
        TextView button = (TextView) walkthrough.findViewById(R.id.button);
        assertEquals(View.GONE, button.getVisibility());
        pages.setCurrentItem(4);   // the user swipes to the last page
        Phone.run(300);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Get started", button.getText().toString());
        button.performClick();
        Intent back = shadowOf(walkthrough).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP is what returns the user to the existing console instead of stacking a new
        // one, which is why newIntent on the first controller stands for that return.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(walkthrough.isFinishing());

        // back at the console: it connects to the speaker and shows its three tabs and the drawer
        consoleController.newIntent(back).restart().resume();
        ViewPager pager = (ViewPager) console.findViewById(R.id.pager);
        // The pager's adapter and the first page's fragment are filled in asynchronously, so
        // waitFor polls until both are there instead of asserting at once.
        assertTrue(Phone.waitFor(() -> pager.getAdapter() != null && ((ViewGroup) console.findViewById(R.id.main_fragment1)).getChildCount() > 0));
        List<TextView> tabs = texts(console.findViewById(R.id.tab));
        assertEquals(3, tabs.size());
        assertEquals("Speaker", tabs.get(0).getText().toString());
        assertEquals("Crystal Voice", tabs.get(1).getText().toString());
        assertEquals("Add-ons", tabs.get(2).getText().toString());
        assertEquals("SPEAKER IROAR", console.getSupportActionBar().getTitle().toString());
        int[] pageFrames = { R.id.main_fragment1, R.id.main_fragment2, R.id.main_fragment3 };
        // Clicks from the last tab back to the first, so each click moves the pager off its
        // current page; the first click, on Add-ons, is what starts the add-ons walkthrough that
        // is read after the loop.
        for ( int tab = 2; tab >= 0; tab-- ) {
            tabs.get(tab).performClick();
            final int page = pageFrames[tab];
            assertTrue(Phone.waitFor(() -> ((ViewGroup) console.findViewById(page)).getChildCount() > 0));
            assertEquals(tab, pager.getCurrentItem());
        }
        ListView drawer = (ListView) console.findViewById(R.id.drawer_list);
        assertEquals(8, drawer.getAdapter().getCount());

        // the add-ons tab shows its own walkthrough (mode 1, the add-ons pages) the first time;
        // the user leaves it with back
        Intent addonsWalkthrough = shadowOf(console).getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), addonsWalkthrough.getComponent().getClassName());
        assertEquals(1, addonsWalkthrough.getIntExtra("mode", -1));
        consoleController.pause().stop();
        WalkthroughActivity addons = Robolectric.buildActivity(WalkthroughActivity.class, addonsWalkthrough).setup().get();
        ViewPager addonsPages = (ViewPager) addons.findViewById(R.id.pager);
        assertEquals(3, addonsPages.getAdapter().getCount());
        ImageView firstImage = (ImageView) addonsPages.getChildAt(0).findViewById(R.id.item_image);
        assertEquals(R.drawable.zii_sbxc_walk_add_ons_01, shadowOf(firstImage.getDrawable()).getCreatedFromResId());
        addons.onBackPressed();
        // Back on the add-ons walkthrough still starts the return to the console, and that intent
        // is handed to the stopped console as on the first return.
        consoleController.newIntent(shadowOf(addons).getNextStartedActivity()).restart().resume();
        Phone.run(500);
        consoleController.pause().stop().destroy();

        // a second start: splash, then the console, with neither walkthrough
        SplashActivity splash2 = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1200 ms is enough here, against 5100 on the first start, because the full splash plays
        // only once per process.
        Phone.run(1200);
        Intent toConsole2 = shadowOf(splash2).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), toConsole2.getComponent().getClassName());
        ConsoleActivity console2 = Robolectric.buildActivity(ConsoleActivity.class, toConsole2).setup().get();
        ViewPager pager2 = (ViewPager) console2.findViewById(R.id.pager);
        assertTrue(Phone.waitFor(() -> pager2.getAdapter() != null));
        texts(console2.findViewById(R.id.tab)).get(2).performClick();
        assertTrue(Phone.waitFor(() -> ((ViewGroup) console2.findViewById(R.id.main_fragment3)).getChildCount() > 0));
        // Even with the add-ons tab opened, nothing is started, because both walkthroughs count as
        // done from the first start.
        assertNull(shadowOf(console2).getNextStartedActivity());
    }

    @Test
    public void startsOutsideTheSplash_consoleWithoutSplashGoesThroughIt_closeAppEndsTheSplash_backSkipsTheWalkthrough() {
        Phone.pairSpeaker();

        // started other than from the splash, the console sends the user through it
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, new Intent()).create().get();
        Intent toSplash = shadowOf(console).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        assertTrue(console.isFinishing());

        // the app closing ends the splash
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        Intent close = new Intent("com.fennolor.apps.sbxconsole.action.CLOSE_APP");
        RuntimeEnvironment.getApplication().sendBroadcast(close);
        // The broadcast goes through the main looper, so time must pass before the splash's
        // receiver has run.
        Phone.run(200);
        assertTrue(splash.isFinishing());

        // back on an early page of the intro walkthrough still counts it as done
        Intent intro = new Intent(RuntimeEnvironment.getApplication(), WalkthroughActivity.class).putExtra("mode", 0);
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, intro).setup().get();
        walkthrough.onBackPressed();
        Intent back = shadowOf(walkthrough).getNextStartedActivity();
        // The flag travels back to the console on the intent; false as the default makes its
        // absence fail.
        assertTrue(back.getBooleanExtra("walkthrough1_done", false));
        assertTrue(walkthrough.isFinishing());
    }

    /**
     * Collects every TextView under view in depth-first, child-index order, which is how indexes
     * 0, 1 and 2 line up with the tab strip; a view that is neither a TextView nor a ViewGroup, or
     * null, adds nothing.
     */
    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if ( view instanceof TextView ) {
            found.add((TextView) view);
        } else if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }
}
