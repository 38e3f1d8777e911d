/*
 * Walks the popup console from the foreground notification through each of its tabs and back. The
 * service is started with notify, and the notification's content intent is replayed into the same
 * service to open an overlay window. The test then drives cards, selection grids and back keys
 * inside that window. Every wait goes through Phone.serve, so starts the app queues for
 * ConsoleService are delivered while the looper runs. The private helpers find the window through
 * the shadow window manager and search view trees for visible text, which is how each step decides
 * a screen is showing.
 */
package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.standin.ShadowReceiverDispatch;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.speakeraddons.VoiceType;
import com.fennolor.standin.SpeakerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The floating popup console, opened from the service's notification, with its Speaker,
 * Crystal Voice and Megaphone tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowSpeakerDevice.class, ShadowReceiverDispatch.class })
public class PopupConsoleTest {

    // Set at the start of the test and used by deliver, so deliver only works after that.
    private ServiceController<ConsoleService> controller;

    @Test
    public void theNotificationOpensThePopupWithItsThreeTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeakerStandIn speaker = Phone.pairSpeaker();
        // The notify extra makes the service post the foreground notification whose content intent
        // opens the popup below.
        controller = Phone.start(Robolectric.buildService(ConsoleService.class).create(),
                new Intent(app, ConsoleService.class).putExtra("notify", true));
        ConsoleService service = controller.get();
        // Waits for the connection, the speaker's 76 % battery and the model name in the
        // notification title, delivering queued starts along the way.
        assertTrue(Phone.serve(controller, () -> DeviceControl.isConnected() && ConsoleState.batteryLevel == 76
                && "SPEAKER IROAR".equals(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle())));

        // the user taps the notification: the popup floats over the other apps
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's PendingIntent is replayed as a new start of the same service, as a
        // tap on it would be.
        deliver(shadowOf(notification.contentIntent).getSavedIntent());
        List<View> windows = windows();
        assertEquals(1, windows.size());
        View popup = windows.get(0);
        // An overlay window type, so the popup floats above other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
        assertTrue(DeviceControl.popupShown);
        assertTrue(Phone.serve(controller, () -> "SPEAKER IROAR".equals(text(popup, R.id.apptitle1))
                && shown(popup, R.id.popup_main1, "Sound Mode")));
        // The tab strip's first child holds one text view per tab, in the order Speaker, Crystal
        // Voice, Megaphone.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.tab)).getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Speaker", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Crystal Voice", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Megaphone", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertTrue(shown(popup, R.id.popup_main1, app.getString(R.string.sbx_default)));

        // on the Speaker tab the user picks another sound mode: the speaker gets its effects
        ViewPager pager = (ViewPager) popup.findViewById(R.id.pager);
        popup.findViewById(R.id.popup_main1).findViewById(R.id.item_card_button).performClick();
        assertTrue(Phone.serve(controller, () -> "Sound Mode".equals(text(popup, R.id.apptitle1)) && shown(popup, R.id.selectiongrid, "Live Concert")));
        // Position 1 is expected to be Live Concert, as the card shows later.
        pick(popup, 1);
        // The null check runs first, so the unboxing comparison does not throw before the effect
        // arrives. 150/1 is a float, so it is compared with a 1e-6 tolerance.
        assertTrue(Phone.serve(controller, () -> speaker.effects.get("150/0") != null && speaker.effects.get("150/0") == 1f
                && Math.abs(speaker.effects.get("150/1") - 0.33f) < 1e-6));

        // the back key closes the panel; its card shows the new sound mode
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Phone.serve(controller, () -> "SPEAKER IROAR".equals(text(popup, R.id.apptitle1)) && shown(popup, R.id.popup_main1, "Live Concert")));

        // the Crystal Voice tab: the user picks a voice effect for the speaker's microphone
        tabs.getChildAt(1).performClick();
        assertTrue(Phone.serve(controller, () -> pager.getCurrentItem() == 1 && shown(popup, R.id.popup_main2, "Mic Beam")
                && shown(popup, R.id.popup_main2, "Voice FX")));
        ViewGroup cards = (ViewGroup) popup.findViewById(R.id.popup_main2).findViewById(R.id.mainlist);
        // Card 1 of the Crystal Voice list opens the Voice FX panel.
        cards.getChildAt(1).findViewById(R.id.item_card_button).performClick();
        assertTrue(Phone.serve(controller, () -> "Voice FX".equals(text(popup, R.id.apptitle1)) && shown(popup, R.id.selectiongrid, "Female")));
        pick(popup, 2);
        // The pick is checked by the code of VoiceType.FEMALE, not by its grid position.
        assertTrue(Phone.serve(controller, () -> speaker.recordProfile == VoiceType.FEMALE.getCode()));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Phone.serve(controller, () -> shown(popup, R.id.popup_main2, "Female")));

        // the Megaphone tab: the speaker's megaphone is off
        tabs.getChildAt(2).performClick();
        assertTrue(Phone.serve(controller, () -> pager.getCurrentItem() == 2
                && shown(popup, R.id.popup_main3, app.getString(R.string.megaphone_off_description))));

        // the next battery check shows the new sound mode in the notification
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // String.valueOf turns the CharSequence into a String, and turns a missing text into
        // "null" instead of throwing.
        assertTrue(Phone.serve(controller, () -> "Live Concert".equals(
                String.valueOf(shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText()))));

        // the user drags the popup by its edge: it follows the finger, but 220dp stay on screen
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) popup.getLayoutParams();
        // The starting position is read before the drag. place is the popup's own params object,
        // so it reflects later moves.
        int x = place.x;
        int y = place.y;
        drag(popup, -100, 50);
        // x is read again through the window list to check that the manager's view carries the
        // move.
        assertEquals(x - 100, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).x);
        assertEquals(y + 50, place.y);
        // Far past the left edge, so the on-screen limit applies.
        drag(popup, -5000, 0);
        // 220 dp in pixels; at density 1.5 this is 330, and the popup's right edge must sit
        // exactly there.
        int keep = (int) (220 * app.getResources().getDisplayMetrics().density);
        assertEquals(keep, place.x + place.width);

        // tapping the notification again closes the popup
        deliver(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
        // A second delivery of the same content intent closes the popup.
        assertTrue(windows().isEmpty());
        assertFalse(DeviceControl.popupShown);
        SbxBluetoothManager.scheduleDelayedRequest(0);
    }

    // One finger gesture: down at (1, 1) near the popup's corner, one move by dx, dy 50 ms later,
    // and up at the same point 50 ms after that.
    private static void drag(View popup, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 1 + dx, 1 + dy, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1 + dx, 1 + dy, 0));
    }

    private static void pick(View popup, int position) {
        GridView grid = (GridView) popup.findViewById(R.id.selectiongrid);
        // getChildAt(position) assumes the grid is not scrolled, so that child index and adapter
        // position agree.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    private static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Every view added through the window manager; here the popup is the only one.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // Returns null when the id is missing or is not a text view, which is why callers put the
        // literal first in equals.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Whether the view id under root is on screen with a text view showing text.
     */
    private static boolean shown(View root, int id, String text) {
        View view = root.findViewById(id);
        return view != null && view.isShown() && hasText(view, text);
    }

    private static boolean hasText(View view, String text) {
        // A hidden view hides its whole subtree, so the search stops there.
        if ( !view.isShown() ) {
            return false;
        }
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        if ( view instanceof TextView && text.contentEquals(((TextView) view).getText()) ) {
            return true;
        }
        // Searches the children depth-first and returns on the first match.
        if ( view instanceof ViewGroup ) {
            for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) {
                if ( hasText(((ViewGroup) view).getChildAt(i), text) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private void deliver(Intent intent) {
        Phone.start(controller, intent);
        // Runs what the start posted to the main thread, so the window is added or removed before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
