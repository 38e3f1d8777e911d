/*
 * View-animation listener that positions a StandOut popup window at the start and end of a slide.
 * At start the window is placed at the x and y that service.getParams returns for windowId. At the
 * end, and only when windowSlidRight is true, it is moved right by its own width. A null view
 * skips both moves.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;

import com.fennolor.apps.sbxconsole.popup.StandOutWindow;
import com.fennolor.apps.sbxconsole.popup.ui.StandOutWindowHolder;

class WindowMoveAnimListener implements Animation.AnimationListener {

    final ConsoleService service;
    final View view;
    final StandOutWindowHolder window;

    WindowMoveAnimListener(ConsoleService service, View view, StandOutWindowHolder window) {
        this.service = service;
        this.view = view;
        this.window =  window;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {
        if (view != null) {
            // The params are fetched at each callback rather than kept from an earlier one.
            StandOutWindow.StandOutLayoutParams lp =
                    service.getParams(service.windowId, window);

            window.edit()
                  .setPosition(lp.x, lp.y)
                  .commit();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if ((view != null) && service.windowSlidRight) {
            // Worked example: params with x 100 and width 300 put the window at x 400 after a
            // rightward slide, and y stays as returned.
            StandOutWindow.StandOutLayoutParams lp =
                    service.getParams(service.windowId, window);

            window.edit()
                  .setPosition(lp.x + lp.width, lp.y)
                  .commit();
        }
    }
}
