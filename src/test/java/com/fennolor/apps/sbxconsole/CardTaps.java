package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

/**
 * The user's taps on the console's cards, tabs and selection grids, found by the text they show.
 */
final class CardTaps {

    private CardTaps() {
    }

    /** The floating console's window (the popup ConsoleService adds to the window manager). */
    static View popupWindow() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ArrayList<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The shown view whose text contains text, or null. */
    static View shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for ( View view : found ) {
            if ( view.isShown() ) {
                return view;
            }
        }
        return null;
    }

    /** Whether a selection panel (its grid or list) shows. */
    static boolean panelShown(View root) {
        return findList(root) != null;
    }

    /** The shown selection panel's grid or list. */
    static AbsListView panel(View root) {
        return findList(root);
    }

    /** The innermost clickable view around the shown text: a tab or a card's button. */
    static View tap(View root, String text) {
        View view = shown(root, text);
        while ( view != null && !view.isClickable() ) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        if ( view == null ) {
            throw new AssertionError("nothing to tap shows " + text);
        }
        view.performClick();
        return view;
    }

    /** The card (its button, item_card_button) that shows text. */
    static View card(View root, String text) {
        View view = shown(root, text);
        while ( view != null && view.getId() != R.id.item_card_button ) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if ( view == null ) {
            throw new AssertionError("no card shows " + text);
        }
        return view;
    }

    /** The text of the card whose title shows title (the card's item_text), or null. */
    static String cardText(View root, String title) {
        View view = shown(root, title);
        while ( view != null && view.findViewById(R.id.item_text) == null ) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? null : String.valueOf(((android.widget.TextView) view.findViewById(R.id.item_text)).getText());
    }

    /** Picks the grid or list item showing text, scrolling the selection panel to it; it shows checked. */
    static void pick(View root, String text) {
        for ( int tries = 0; tries < 20; tries++ ) {
            View view = shown(root, text);
            if ( view != null ) {
                while ( !(view.getParent() instanceof AbsListView) ) {
                    view = (View) view.getParent();
                }
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                if ( !list.isItemChecked(position) ) {
                    throw new AssertionError("the tapped " + text + " does not show checked");
                }
                return;
            }
            AbsListView list = findList(root);
            if ( list == null ) {
                break;
            }
            list.scrollListBy(list.getHeight() / 2);
            Phone.run(100);
        }
        throw new AssertionError("no item shows " + text);
    }

    private static AbsListView findList(View view) {
        if ( view instanceof AbsListView && view.isShown() && view.getId() != R.id.mainlist ) {
            return (AbsListView) view;
        }
        if ( view instanceof android.view.ViewGroup ) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for ( int i = 0; i < group.getChildCount(); i++ ) {
                AbsListView list = findList(group.getChildAt(i));
                if ( list != null ) {
                    return list;
                }
            }
        }
        return null;
    }

    /** A finger put down on the view at (x, y) in its own coordinates and lifted. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
