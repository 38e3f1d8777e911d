package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.PhotoGalleryView;
import com.fennolor.speakeraddons.AddonPackage;
import com.fennolor.standin.ShadowSpeakerDevice;
import com.fennolor.standin.SpeakerStandIn;
import com.fennolor.util.Murmur3Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeakerDevice.class)
public class AddOnsTabTest {

    static final int ECHO = Murmur3Hash.hash("com.example.echo");
    static final int BEAT = Murmur3Hash.hash("com.example.beat");
    static final int LAMP = Murmur3Hash.hash("com.example.lamp");

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null.
     * contentEquals lets styled text match a plain string.
     */
    static View find(View view, String text) {
        if ( view instanceof TextView && text.contentEquals(((TextView) view).getText()) ) {
            return view;
        }
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) view;
            for ( int i = 0; i < group.getChildCount(); i++ ) {
                View found = find(group.getChildAt(i), text);
                if ( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The console with the stand-in speaker (Echo and Beat installed) and Lamp's file on the
     * phone, on its Add-ons tab once both lists are shown.
     */
    static ActivityController<ConsoleActivity> openAddOnsTab(SpeakerStandIn speaker) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        speaker.addons.add(AddonFiles.installed("com.example.echo", "1.0.0", "Echo"));
        speaker.addons.add(AddonFiles.installed("com.example.beat", "2.1.0", "Beat"));
        AddonFiles.onPhone("lamp.ipk", AddonFiles.packed("com.example.lamp", "1.2.0", "Lamp"));

        // The console is built straight from its own intent with these extras, not through the
        // splash.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class)
                .putExtra("no_splash", true).putExtra("first_start", true);
        ActivityController<ConsoleActivity> controller = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        ConsoleActivity console = controller.get();
        View tabs = console.findViewById(R.id.tab);
        // The tab row is searched only once the speaker is connected, so both conditions are
        // polled together before the click.
        assertTrue(Phone.waitFor(() -> DeviceControl.isConnected() && find(tabs, "Add-ons") != null));
        find(tabs, "Add-ons").performClick();
        // Ready means the installed gallery exists, Beat's row offers Copy, and the gallery holds
        // both installed add-ons. Every caller starts from this state.
        assertTrue(Phone.waitFor(() -> console.findViewById(R.id.installed_list) != null
                && button(console, "Beat").equals("Copy") && installed(console).size() == 2));
        return controller;
    }

    /** The available grid's row that shows the add-on name, scrolled into view. */
    static View row(ConsoleActivity console, String name) {
        GridView grid = (GridView) console.findViewById(R.id.available_list);
        // The guards let this run before the grid or its adapter exist; it then returns null.
        for ( int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++ ) {
            AddonItem item = (AddonItem) grid.getAdapter().getItem(i);
            if ( item != null && name.equals(item.name) ) {
                // Selecting scrolls the row into view, and 200 ms are run before the child is
                // fetched. The child index is the adapter index minus the first visible position.
                grid.setSelection(i);
                Phone.run(200);
                View row = grid.getChildAt(i - grid.getFirstVisiblePosition());
                // Also null while the view at that place doesn't show the name yet, so callers
                // poll.
                return row != null && find(row, name) != null ? row : null;
            }
        }
        return null;
    }

    /** Presses the row's button once the row shows it. */
    static void press(ConsoleActivity console, String name) {
        // A one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        assertTrue(Phone.waitFor(() -> (row[0] = row(console, name)) != null
                && row[0].findViewById(R.id.item_button).getVisibility() == View.VISIBLE));
        row[0].findViewById(R.id.item_button).performClick();
    }

    /** The row button's word (Install, Uninstall, Copy), or "" while the add-on isn't listed. */
    static String button(ConsoleActivity console, String name) {
        View row = row(console, name);
        // Empty while the add-on is not listed, so a poll for a word can't match early.
        return row == null ? "" : ((TextView) row.findViewById(R.id.item_button)).getText().toString();
    }

    /** The app ids the installed gallery shows, in its order. */
    static List<Integer> installed(ConsoleActivity console) {
        List<Integer> ids = new ArrayList<>();
        PhotoGalleryView gallery = (PhotoGalleryView) console.findViewById(R.id.installed_list);
        for ( int i = 0; gallery != null && gallery.getAdapter() != null && i < gallery.getAdapter().getCount(); i++ ) {
            ConsoleSettings slot = (ConsoleSettings) gallery.getAdapter().getItem(i);
            // Only slots with enabled false are taken, and each slot's mode is read as the app id.
            if ( slot != null && !slot.enabled ) {
                ids.add(slot.mode);
            }
        }
        return ids;
    }

    static List<Integer> onSpeaker(SpeakerStandIn speaker) {
        List<Integer> ids = new ArrayList<>();
        // Iterates over a copy, so changes to speaker.addons during the loop don't disturb it.
        for ( AddonPackage addon : new ArrayList<>(speaker.addons) ) {
            ids.add(addon.appId);
        }
        return ids;
    }

    private static View galleryItem(ConsoleActivity console, int appId) {
        PhotoGalleryView gallery = (PhotoGalleryView) console.findViewById(R.id.installed_list);
        // The child index is the item's place in installed() minus the first visible position. An
        // id not in the gallery gives a negative index, and getChildAt then returns null.
        return gallery.getChildAt(installed(console).indexOf(appId) - gallery.getFirstVisiblePosition());
    }

    private static MotionEvent touch(long downTime, int action, View item) {
        // Touches the item's centre; left and top are relative to the gallery, which receives the
        // event.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, item.getLeft() + item.getWidth() / 2f,
                item.getTop() + item.getHeight() / 2f, 0);
    }

    /** A tap on the gallery's item of the add-on. */
    static void tap(ConsoleActivity console, int appId) {
        View gallery = console.findViewById(R.id.installed_list);
        View item = galleryItem(console, appId);
        long down = SystemClock.uptimeMillis();
        // Down and up share one down time and follow at once, so the gallery gets a tap. The 300
        // ms let it handle the tap.
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, item));
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, item));
        Phone.run(300);
    }

    /**
     * The system's drag event at the point of the view (dy below its centre), given to the
     * window, which passes it on and tells the views the drag enters and leaves.
     */
    private static void drag(ConsoleActivity console, int action, View at, int dy) {
        // Drag coordinates are window coordinates, so the view's place in the window is used, not
        // its layout position.
        int[] xy = new int[2];
        at.getLocationInWindow(xy);
        // The clip data is the one from the drag the long press started.
        console.getWindow().getDecorView().getViewRootImpl().dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(action).setX(xy[0] + at.getWidth() / 2f).setY(xy[1] + at.getHeight() / 2f + dy)
                .setClipData(ShadowWindowManagerGlobal.getLastDragClipData()).setResult(true).build());
        Phone.run(100);
    }

    /** A long press on the gallery's item of the add-on, which starts its drag. */
    private static View longPress(ConsoleActivity console, int appId) {
        View gallery = console.findViewById(R.id.installed_list);
        View item = galleryItem(console, appId);
        long down = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, item));
        // The touch is held down for 1000 ms, then cancelled rather than lifted, so no tap is
        // counted after the long press.
        Phone.run(1000);
        gallery.dispatchTouchEvent(touch(down, MotionEvent.ACTION_CANCEL, item));
        return item;
    }

    /**
     * Leaves the add-on's page with Back (a first Back only stops a running transfer) and brings
     * the console back with the intent the page sends it.
     */
    static void back(ActivityController<ConsoleActivity> console, ActivityController<AddOnsDetailsActivity> page) {
        Intent back = null;
        // At most two Backs; the loop stops as soon as the page has started the console.
        for ( int i = 0; i < 2 && back == null; i++ ) {
            page.get().onBackPressed();
            Phone.run(300);
            back = AddOnsDetailsTest.started(page.get(), ConsoleActivity.class);
        }
        assertTrue(page.get().isFinishing());
        // The page is torn down before the console gets the intent, the order a phone goes
        // through.
        page.pause().stop().destroy();
        // newIntent delivers the page's intent to the existing console, then restart and resume
        // bring it back from stopped.
        console.newIntent(back).restart().resume();
    }

    /**
     * Follows the app to the add-on's page it opens after a row button (there it shows the
     * transfer's progress), as the phone would: the console stops, the page starts.
     */
    static ActivityController<AddOnsDetailsActivity> openedPage(ActivityController<ConsoleActivity> console) {
        Intent[] opened = new Intent[1];
        // opened[0] is checked first and keeps the first intent found, since started drains the
        // queue and a later call would return null.
        assertTrue(Phone.waitFor(() -> opened[0] != null
                || (opened[0] = AddOnsDetailsTest.started(console.get(), AddOnsDetailsActivity.class)) != null));
        // the switch takes the phone a moment, in which the console runs what it has queued (a
        // copy that has ended already has the tab read its file list again)
        Phone.run(200);
        // The console is stopped before the page is built from the intent.
        console.pause().stop();
        return Robolectric.buildActivity(AddOnsDetailsActivity.class, opened[0]).setup();
    }

    /** The page the app opens, until its button offers the action; then Back to the tab. */
    static void onDetailsPage(ActivityController<ConsoleActivity> console, String action) {
        ActivityController<AddOnsDetailsActivity> page = openedPage(console);
        // Polls until the page's button shows the action word, then goes Back.
        assertTrue(Phone.waitFor(() -> shows(page.get(), action)));
        back(console, page);
    }

    static boolean shows(AddOnsDetailsActivity page, String action) {
        View button = page.findViewById(R.id.item_button);
        return button.getVisibility() == View.VISIBLE && action.equals(((TextView) button).getText().toString());
    }

    @Test
    public void listsInstallsCopiesUninstallsReordersAndActivatesAddOns() throws Exception {
        SpeakerStandIn speaker = Phone.pairSpeaker();
        ActivityController<ConsoleActivity> controller = openAddOnsTab(speaker);
        ConsoleActivity console = controller.get();

        // installed on the speaker, in its order; available: the phone's file and the speaker's
        assertEquals(List.of(ECHO, BEAT), installed(console));
        assertEquals("Install", button(console, "Lamp"));
        assertEquals("Copy", button(console, "Echo"));
        assertTrue(((TextView) console.findViewById(R.id.installed_space_used)).getText().toString().contains("available"));

        // install the phone's file; the app shows its progress on the add-on's page
        press(console, "Lamp");
        // After the install the page offers Uninstall, and Lamp is added after Echo and Beat on
        // the speaker.
        onDetailsPage(controller, "Uninstall");
        assertEquals(List.of(ECHO, BEAT, LAMP), onSpeaker(speaker));
        assertTrue(Phone.waitFor(() -> installed(console).equals(List.of(ECHO, BEAT, LAMP)) && button(console, "Lamp").equals("Uninstall")));

        // copy a speaker add-on to the phone
        press(console, "Echo");
        onDetailsPage(controller, "Uninstall");
        assertTrue(new File(AddOnsManager.getBasePath(), "com.example.echo_1.0.0.ipk").isFile());
        assertTrue(Phone.waitFor(() -> button(console, "Echo").equals("Uninstall")));

        // uninstall, confirmed in the dialog
        press(console, "Lamp");
        // Lamp's button now reads Uninstall, so this press brings up a confirmation dialog instead
        // of a page; 300 ms let it appear.
        Phone.run(300);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.waitFor(() -> installed(console).equals(List.of(ECHO, BEAT)) && button(console, "Lamp").equals("Install")));
        assertEquals(List.of(ECHO, BEAT), onSpeaker(speaker));

        // reorder: a long press on Beat, then the drag over to Echo's place
        View beat = longPress(console, BEAT);
        View echo = galleryItem(console, ECHO);
        drag(console, DragEvent.ACTION_DRAG_STARTED, beat, 0);
        drag(console, DragEvent.ACTION_DRAG_LOCATION, beat, 0);
        drag(console, DragEvent.ACTION_DRAG_LOCATION, echo, 0);
        drag(console, DragEvent.ACTION_DROP, echo, 0);
        drag(console, DragEvent.ACTION_DRAG_ENDED, echo, 0);
        assertTrue(Phone.waitFor(() -> onSpeaker(speaker).equals(List.of(BEAT, ECHO))));
        assertTrue(Phone.waitFor(() -> installed(console).equals(List.of(BEAT, ECHO))));

        // uninstall: Echo dragged down out of the gallery
        View dragged = longPress(console, ECHO);
        View gallery = console.findViewById(R.id.installed_list);
        drag(console, DragEvent.ACTION_DRAG_STARTED, dragged, 0);
        drag(console, DragEvent.ACTION_DRAG_LOCATION, dragged, 0);
        // Moves down a quarter of the item's height, then a whole gallery height, so the last
        // point lies below the gallery. The drag then ends without a drop, and Echo is
        // uninstalled.
        drag(console, DragEvent.ACTION_DRAG_LOCATION, dragged, dragged.getHeight() / 4);
        drag(console, DragEvent.ACTION_DRAG_LOCATION, dragged, gallery.getHeight());
        drag(console, DragEvent.ACTION_DRAG_ENDED, dragged, gallery.getHeight());
        assertTrue(Phone.waitFor(() -> onSpeaker(speaker).equals(List.of(BEAT))));
        assertTrue(Phone.waitFor(() -> installed(console).equals(List.of(BEAT))));

        // set active: a tap on an installed add-on, which also opens its page
        tap(console, BEAT);
        // The tap makes Beat active on the speaker and starts its page, with the add-on's id and
        // mode 0.
        assertTrue(Phone.waitFor(() -> speaker.activeAddon == BEAT));
        Intent details = AddOnsDetailsTest.started(console, AddOnsDetailsActivity.class);
        assertEquals(BEAT, details.getIntExtra("id", 0));
        assertEquals(0, details.getIntExtra("mode", -1));

        // an add-on's icon squeezed smaller than its 5 x 7 dots (as in an animation) still draws
        View icon = galleryItem(console, BEAT).findViewById(R.id.item_icon);
        // 4 x 4 is smaller than the icon's 5 x 7 dots in both directions.
        icon.layout(0, 0, 4, 4);
        // Drawn on a daemon thread joined for up to 5 s. If drawing never returns, the thread
        // stays alive and the test fails instead of hanging.
        Thread drawing = new Thread(() -> icon.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(5000);
        assertFalse(drawing.isAlive());
    }
}
