package com.fennolor.apps.sbxconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fennolor.standin.SpeakerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The user's part on the console's Speaker tab, for the job tests: opens the console as the splash
 * does with the stand-in speaker connected, taps cards, panel choices and controls, and reads the
 * speaker's effect state.
 */
final class SpeakerTab {

    final SpeakerStandIn speaker;
    private final ActivityController<ConsoleActivity> controller;
    ConsoleActivity console;

    /** The splash's way into the console, with the speaker connected and its cards shown. */
    SpeakerTab() {
        speaker = Phone.pairSpeaker();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class)
                .putExtra("no_splash", true).putExtra("first_start", true);
        controller = Robolectric.buildActivity(ConsoleActivity.class, intent).setup();
        showWindow();
        assertTrue("the Speaker tab shows its cards", Phone.waitFor(
                () -> DeviceControl.isConnected() && card(R.string.smart_volume) != null));
    }

    /**
     * The window manager's part: the console's window counts as shown. Robolectric keeps it
     * hidden, so views that follow their window's visibility (the cards) would never refresh;
     * nothing is drawn either way.
     */
    private void showWindow() {
        console = controller.get();
        View decor = console.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    /**
     * The system ends the app's process while the console shows (the presets it kept in memory
     * go with it) and brings the screen back from its saved state.
     */
    void restoreAfterProcessEnd() {
        PresetCatalog.defaultEffect = null;
        PresetCatalog.pendingEffect = null;
        PresetCatalog.currentEffect = null;
        controller.recreate();
        showWindow();
        Phone.run(500);
    }

    String text(int id) {
        return console.getResources().getString(id);
    }

    static View withText(View root, int id, String text) {
        if ( root.getId() == id && root instanceof TextView && text.equals(((TextView) root).getText().toString()) ) {
            return root;
        }
        if ( root instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup) root;
            for ( int i = 0; i < group.getChildCount(); i++ ) {
                View found = withText(group.getChildAt(i), id, text);
                if ( found != null ) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The Speaker tab's card with this title, or null while it is not shown. */
    View card(int titleId) {
        ViewGroup list = (ViewGroup) console.findViewById(R.id.mainlist);
        if ( list == null ) {
            return null;
        }
        for ( int i = 0; i < list.getChildCount(); i++ ) {
            if ( withText(list.getChildAt(i), R.id.item_title, text(titleId)) != null ) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Whether the card with this title shows this name as its choice. */
    boolean cardShows(int titleId, String name) {
        View card = card(titleId);
        return card != null && withText(card, R.id.item_text, name) != null;
    }

    /** The panel's choice that shows this name, with its position, or null while there is none. */
    private Object[] choice(String name) {
        View panel = console.findViewById(R.id.selectionview1);
        AdapterView<?> grid = (AdapterView<?>) panel.findViewById(R.id.selectiongrid);
        ListAdapter adapter = grid == null ? null : (ListAdapter) grid.getAdapter();
        for ( int i = 0; adapter != null && i < adapter.getCount(); i++ ) {
            View item = adapter.getView(i, null, grid);
            if ( item != null && withText(item, R.id.item_text, name) != null ) {
                return new Object[] { grid, item, i };
            }
        }
        return null;
    }

    /** Taps the card; in the selection panel that opens, taps the choice that shows this name. */
    void choose(int cardTitleId, String name) {
        card(cardTitleId).findViewById(R.id.item_card_button).performClick();
        assertTrue("the panel offers " + name, Phone.waitFor(() -> choice(name) != null));
        pick(name);
    }

    /** Taps the open panel's choice that shows this name; the tapped choice shows checked. */
    void pick(String name) {
        Object[] found = choice(name);
        AdapterView<?> grid = (AdapterView<?>) found[0];
        int position = (Integer) found[2];
        grid.performItemClick((View) found[1], position, grid.getAdapter().getItemId(position));
        assertTrue("the tapped " + name + " shows checked", ((AbsListView) grid).isItemChecked(position));
        Phone.run(300);
    }

    /** Pro Studio's pages (EQ, Surround, Dialog+) in the open panel. */
    ViewPager proStudioPages() {
        return (ViewPager) console.findViewById(R.id.selectionview1).findViewById(R.id.pager);
    }

    /** The view once it is laid out, drawn as the screen shows it (the looper draws nothing). */
    View shown(int id) {
        assertTrue(Phone.waitFor(() -> console.findViewById(id) != null && console.findViewById(id).getWidth() > 0));
        View view = console.findViewById(id);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** A tap at (x, y) of the view, as the finger gives it. */
    static void tap(View view, float x, float y) {
        CardTaps.touch(view, x, y);
        // A control's snap animation posts its next frame at once; on the phone the clock moves
        // on between two frames, while the idling looper's clock would stand still.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for ( int frame = 0; frame < 200 && !looper.isIdle(); frame++ ) {
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 16);
            looper.runOneTask();
        }
        Phone.run(300);
    }

    /** Waits until the speaker's effect parameters ("id/type") hold these values. */
    void assertSpeakerEffects(Map<String, Float> expected) {
        assertEffects(speaker, expected);
    }

    static void assertEffects(SpeakerStandIn speaker, Map<String, Float> expected) {
        Phone.waitFor(() -> {
            for ( Map.Entry<String, Float> e : expected.entrySet() ) {
                if ( !e.getValue().equals(speaker.effects.get(e.getKey())) ) {
                    return false;
                }
            }
            return true;
        });
        for ( Map.Entry<String, Float> e : expected.entrySet() ) {
            assertEquals(e.getKey() + " in " + speaker.effects, e.getValue(), speaker.effects.get(e.getKey()));
        }
    }
}
