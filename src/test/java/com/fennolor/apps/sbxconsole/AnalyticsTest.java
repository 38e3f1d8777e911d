/*
 * Runs the app from the splash screen through the console, both walkthroughs, the Speaker tab, the
 * other tabs and the drawer, and after each step checks the hits the GoogleAnalytics instance
 * recorded. newHits returns only the hits added since its previous call, using the seen cursor,
 * and turns each into a screen name or a "category/action/label" string, so each check sees only
 * its own step's hits. start and returnTo follow the intents the activities fire: they build the
 * next activity or bring the console back, then let Phone.run pass time so the screens send their
 * hits.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * As the screens run from the launcher, their screen views and the user's events reach
 * the analytics stand-in through SbxApplication and AnalyticsUtils, and leaving the console hands
 * them on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AnalyticsTest {

    private GoogleAnalytics analytics;
    /**
     * An index into analytics.hits of the first hit newHits has not yet returned; it only grows
     * across the test.
     */
    private int seen;

    /** The hits sent since the last look, as "screen name" or "category/action/label". */
    private List<String> newHits() {
        List<String> hits = new ArrayList<>();
        // The loop holds the lock on the hits list itself, so a hit added under that lock cannot
        // change the list mid-read. Because seen carries over between calls, no hit is returned
        // twice.
        synchronized (analytics.hits) {
            for ( ; seen < analytics.hits.size(); seen++ ) {
                Map<String, String> hit = analytics.hits.get(seen);
                // Every hit, screen view or event, must carry this tracking id and app name.
                assertEquals("UA-00000000-1", hit.get("&tid"));
                assertEquals("iRoar Dashboard", hit.get("&an"));
                if ( "screenview".equals(hit.get("&t")) ) {
                    hits.add(hit.get("&cd"));
                } else {
                    // an event carries no screen name of its own
                    assertFalse(hit.containsKey("&cd"));
                    hits.add(hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el"));
                }
            }
        }
        return hits;
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call handles the
        // next activity the given one started. A missing intent fails with the expected class
        // name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        Phone.run(2000);
        return next;
    }

    private static void returnTo(ActivityController<ConsoleActivity> console, Activity from) {
        // The existing console is reused rather than rebuilt: it receives the returning intent
        // through newIntent and goes through restart, start and resume, as when the user comes
        // back to it.
        console.newIntent(shadowOf(from).getNextStartedActivity()).restart().start().resume();
        Phone.run(2000);
    }

    private static void showPages(Activity walkthrough) {
        ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.pager);
        // Counting starts at 1 because page 0 is already showing; each page gets 300 ms so its
        // screen view is sent before the next page is set.
        for ( int i = 1; i < pager.getAdapter().getCount(); i++ ) {
            pager.setCurrentItem(i);
            Phone.run(300);
        }
    }

    @Test
    public void screensAndEventsReachTheTrackerAsTheAppRuns() {
        // The shared instance is fetched first; newHits reads its hits list throughout the test.
        analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Phone.pairSpeaker();

        // launcher -> console -> first-run walkthrough, read to its end
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Phone.run(6000);
        // The splash screen is paused and stopped before its next started activity is read, as
        // when a new screen covers it.
        splash.pause().stop();
        ActivityController<ConsoleActivity> console = start(ConsoleActivity.class, splash.get());
        List<String> hits = newHits();
        assertTrue(hits.toString(), hits.contains("Sound View"));
        assertTrue(hits.toString(), hits.contains("Usage/BT Connection/SPEAKER IROAR"));

        console.pause().stop();
        ActivityController<WalkthroughActivity> walkthrough = start(WalkthroughActivity.class, console.get());
        showPages(walkthrough.get());
        walkthrough.get().findViewById(R.id.button).performClick();
        hits = newHits();
        // Order matters here: the First Time launch event must come first and Completed last, with
        // the page screen views between them.
        assertEquals("Usage/WalkThrough/First Time launch", hits.get(0));
        assertTrue(hits.toString(), hits.containsAll(List.of("Walkthrough A Welcome", "Walkthrough A Roar",
                "Walkthrough A MicBeam", "Walkthrough A Add-ons Intro", "Walkthrough A Add-ons")));
        assertEquals("Usage/WalkThrough/Completed", hits.get(hits.size() - 1));
        returnTo(console, walkthrough.get());
        assertTrue(newHits().contains("Sound View"));

        // the Speaker tab: the sound mode card opens its list, Live Concert is picked
        ListView cards = (ListView) console.get().findViewById(R.id.mainlist);
        // A click on the first card and then on the grid's second item must produce exactly one
        // hit, the Live Concert event, and no screen view.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Phone.run(1000);
        AbsListView modes = (AbsListView) console.get().findViewById(R.id.selectiongrid);
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        Phone.run(500);
        assertEquals(List.of("Preset Selection/Sound Experience/Live Concert"), newHits());

        // the other tabs; the add-ons tab brings its own walkthrough the first time
        ViewPager pager = (ViewPager) console.get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Phone.run(1000);
        assertTrue(newHits().contains("Voice View"));
        pager.setCurrentItem(2);
        Phone.run(2000);
        assertTrue(newHits().contains("Add-Ons View"));
        // The console is stopped before its started intent is read; the add-ons tab started the
        // second walkthrough when it was first shown.
        console.pause().stop();
        ActivityController<WalkthroughActivity> addonsWalkthrough = start(WalkthroughActivity.class, console.get());
        showPages(addonsWalkthrough.get());
        addonsWalkthrough.get().findViewById(R.id.button).performClick();
        hits = newHits();
        assertTrue(hits.toString(), hits.containsAll(List.of("Usage/WalkThrough/First Time launch",
                "Walkthrough B Add-ons Detail", "Walkthrough B SDCard", "Walkthrough B Tutorial",
                "Usage/WalkThrough/Completed")));
        // The second walkthrough shows only its own B pages, none of the first walkthrough's A
        // pages.
        assertFalse(hits.toString(), hits.contains("Walkthrough A Welcome"));
        returnTo(console, addonsWalkthrough.get());
        // The hits from returning to the console are discarded, so the drawer step sees only its
        // own.
        newHits();

        // the walkthrough from the drawer, left with Back on its first page
        ListView drawer = (ListView) console.get().findViewById(R.id.drawer_list);
        // The view argument is null because the click is addressed by position, which the
        // adapter's indexOfItem supplies for the walkthrough entry.
        drawer.performItemClick(null, ((DrawerListAdapter) drawer.getAdapter()).indexOfItem("walkthrough"), 0);
        console.pause().stop();
        ActivityController<WalkthroughActivity> again = start(WalkthroughActivity.class, console.get());
        // Back on the first page ends the walkthrough after a single Welcome view, with the
        // Aborted via Back event.
        again.get().onBackPressed();
        assertEquals(List.of("Usage/WalkThrough/User launch", "Walkthrough A Welcome",
                "Usage/WalkThrough/Aborted via Back"), walkthroughHits(newHits()));
        returnTo(console, again.get());

        // leaving the console hands every recorded hit on
        console.pause();
        // Pausing the console must dispatch every hit recorded so far, so the dispatched count
        // equals the size of the list.
        assertEquals(analytics.hits.size(), analytics.dispatchedCount);
    }

    /** The walkthrough's hits, one screen view per page (ViewPager sets its primary page more than once). */
    private static List<String> walkthroughHits(List<String> hits) {
        // Keeps only the walkthrough hits, matched by the regex against both
        // "Usage/WalkThrough/..." events and "Walkthrough ..." screen names, and drops any hit
        // equal to the one kept just before it. For example, [Welcome, Welcome, Aborted] becomes
        // [Welcome, Aborted].
        List<String> once = new ArrayList<>();
        for ( String hit : hits ) {
            if ( hit.matches("(Usage/)?Walk[tT]hrough.*") && (once.isEmpty() || !once.get(once.size() - 1).equals(hit)) ) {
                once.add(hit);
            }
        }
        return once;
    }
}
