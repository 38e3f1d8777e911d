package com.fennolor.apps.sbxconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: does the phone's part under Robolectric and no more. It pairs the stand-in speaker,
 * starts the launcher SplashActivity, lets the looper run the splash through to the next screens,
 * and prints what each screen shows. Not a test: the plain test run leaves it out; run it with
 * mvn -q test -Dtest=ConsoleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class ConsoleStart {

    /**
     * One controller per activity class, so a later CLEAR_TOP intent to the same class resumes
     * that instance instead of building a second one.
     */
    private final Map<Class<?>, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Test
    public void start() throws Exception {
        ShadowSpeakerDevice.pair(new SpeakerStandIn("00:02:3C:4A:10:01"), BluetoothAdapter.getDefaultAdapter());

        ActivityController<SplashActivity> launcher = Robolectric.buildActivity(SplashActivity.class).setup();
        screens.put(SplashActivity.class, launcher);
        Activity splash = launcher.get();
        show("Splash", splash);
        // The splash gets a longer wait than later screens before its next screen is looked for.
        Activity screen = next(splash, 6000);
        while ( screen != null ) {
            run(3000);
            show(screen.getClass().getSimpleName(), screen);
            Activity following = next(screen, 1000);
            // Only the walkthrough needs a user action to move on; any other screen that starts
            // nothing ends the loop.
            if ( following == null && screen instanceof WalkthroughActivity ) {
                // the user swipes to the walkthrough's last page, whose button returns to the console
                ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                run(1000);
                show("WalkthroughActivity, last page", screen);
                screen.findViewById(R.id.button).performClick();
                following = next(screen, 500);
            }
            screen = following;
        }
    }

    private static void run(long millis) throws InterruptedException {
        // Each step idles 100 ms of looper time and sleeps 20 ms of real time, which lets other
        // threads run; run(3000) is 30 steps, about 600 ms real, and a count that is not a
        // multiple of 100 rounds up, so 150 gives two steps.
        for ( long t = 0; t < millis; t += 100 ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Starts the screen the current one asked for, as the phone would: the current one stops; a
     * screen already running that is asked for with CLEAR_TOP gets the intent and comes back.
     */
    private Activity next(Activity from, long millis) throws InterruptedException {
        run(millis);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if ( intent == null || intent.getComponent() == null ) {
            return null;
        }
        ActivityController<? extends Activity> current = screens.get(from.getClass());
        // A screen that already called finish is left to its own teardown; only a live one is
        // paused and stopped.
        if ( current != null && !from.isFinishing() ) {
            current.pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = screens.get(type);
            // Reuse needs both an earlier controller for the class and CLEAR_TOP; without the flag
            // a fresh instance is built and replaces the map entry.
            if ( controller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ) {
                controller.newIntent(intent).restart().start().resume();
            } else {
                controller = Robolectric.buildActivity(type, intent).setup();
                screens.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println("== " + title);
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if ( !view.isShown() ) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, are named by their
        // resource entry; framework and generated ids give no name.
        String line = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if ( view instanceof TextView && ((TextView) view).getText().length() > 0 ) {
            line = (line == null ? view.getClass().getSimpleName() : line) + ": " + ((TextView) view).getText();
        }
        // The indent grows only below a printed line, so unnamed wrapper views add no depth.
        if ( line != null ) {
            System.out.println(indent + line);
            indent = indent + "  ";
        }
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) view;
            for ( int i = 0; i < group.getChildCount(); i++ ) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
