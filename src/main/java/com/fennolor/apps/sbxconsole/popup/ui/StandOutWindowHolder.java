/*
 * The frame of one floating window. Key events go to the service's onKeyEvent first. Touches
 * switch the window's NOT_FOCUSABLE flag: a touch inside makes it focusable and one outside clears
 * that. For FLAG_POPUP windows, a drag on any part that no child handles moves the window by
 * changing its layout params and committing them through the Editor.
 */
package com.fennolor.apps.sbxconsole.popup.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxconsole.popup.StandOutWindow;
import com.fennolor.apps.sbxconsole.popup.StandOutWindow.StandOutLayoutParams;
import com.fennolor.apps.sbxconsole.popup.constants.WindowFlags;

/**
 * One floating window of a StandOutWindow: the frame its view is built in. It passes key events
 * to the service, takes key focus while the user works in it, and a popup window follows a drag
 * on any part that takes no touch itself.
 */
public class StandOutWindowHolder extends FrameLayout {

    private final StandOutWindow service;
    private final int id;

    /**
     * The raw screen position of the finger and the window's x/y, both recorded at ACTION_DOWN;
     * each move is measured against this fixed start.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;

    public StandOutWindowHolder(StandOutWindow service, int id) {
        super(service);
        this.service = service;
        this.id = id;
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return (StandOutLayoutParams) super.getLayoutParams();
    }

    public Editor edit() {
        return new Editor();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When the service consumes the event, the views inside the window never see it.
        return this.service.onKeyEvent(this.id, this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch inside gives the window key focus; one outside hands it back to the app below.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            setWindowFocus(false);
            // The event is consumed here, so the window's children never get ACTION_OUTSIDE.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setWindowFocus(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final StandOutLayoutParams params = getLayoutParams();
        // Layout params are null until the service sets them, and non-popup windows keep the plain
        // FrameLayout touch handling.
        if (params == null || (this.service.getFlags(this.id) & WindowFlags.FLAG_POPUP) == 0) {
            return super.onTouchEvent(event);
        }

        // This runs only when no child consumed the touch, which is why only the parts that take
        // no touch themselves drag the window.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            this.downRawX = event.getRawX();
            this.downRawY = event.getRawY();
            this.downX = params.x;
            this.downY = params.y;
            break;
        case MotionEvent.ACTION_MOVE:
            // Raw screen coordinates are used because the window moves under the finger, so
            // view-relative ones would shift with it. For example, a press at raw (100, 200) with
            // the window at (10, 20), then a move to (130, 190), gives x = 40 and y = 10.
            params.x = this.downX + (int) (event.getRawX() - this.downRawX);
            params.y = this.downY + (int) (event.getRawY() - this.downRawY);
            // This is called after the new x/y are set and before commit, so any change the
            // subclass makes to the params is what reaches the screen.
            this.service.onMove(this.id, this, this, event);
            edit().commit();
            break;
        default:
            break;
        }
        // Returning true for every action, ACTION_DOWN included, is what makes the later MOVE
        // events of the gesture arrive here.
        return true;
    }

    private void setWindowFocus(boolean focusable) {
        final StandOutLayoutParams params = getLayoutParams();
        if (params != null
                && ((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) != focusable) {
            params.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            edit().commit();
        }
    }

    /**
     * Changes the window's position and size; commit applies them on the screen.
     */
    public class Editor {

        public Editor setPosition(int x, int y) {
            getLayoutParams().x = x;
            getLayoutParams().y = y;
            return this;
        }

        public Editor setSize(int width, int height) {
            // Each size is clamped up to its minimum: for example, setSize(50, 300) with minWidth
            // 80 gives width 80 and height 300.
            getLayoutParams().width = Math.max(width, getLayoutParams().minWidth);
            getLayoutParams().height = Math.max(height, getLayoutParams().minHeight);
            return this;
        }

        public void commit() {
            // Only a window still on the screen has a parent.
            if (getParent() != null) {
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(StandOutWindowHolder.this, getLayoutParams());
            }
        }
    }
}
