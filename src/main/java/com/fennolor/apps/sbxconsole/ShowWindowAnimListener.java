/*
 * Animator listener that shows the bottom bar and raises it above its siblings at both the start
 * and the end of the animation, but only while bottomBarEnabled is set. At the end it also clears
 * bottomBarShowAnimator.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowWindowAnimListener extends AnimatorListenerAdapter {

    final ConsoleService service;

    ShowWindowAnimListener(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The flag is read again at the end, so a bar disabled while the animation ran is not
        // shown again here.
        if (service.bottomBarEnabled) {
            service.bottomBarView.setVisibility(View.VISIBLE);
            service.bottomBarView.bringToFront();
        }

        // This reference is cleared whether or not the bar is enabled.
        service.bottomBarShowAnimator = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (service.bottomBarEnabled) {
            service.bottomBarView.setVisibility(View.VISIBLE);
            service.bottomBarView.bringToFront();
        }
    }
}
