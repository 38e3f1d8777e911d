/*
 * Animator listener for a panel hide. The view is shown for the length of the animation, set to
 * INVISIBLE at its end, and the service's slideOutAnimator field is then set to null.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HidePanelAnimListenerB extends AnimatorListenerAdapter {

    final ConsoleService service;
    final View view;

    HidePanelAnimListenerB(ConsoleService service, View view) {
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.INVISIBLE);
        service.slideOutAnimator = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The view must be visible at start, or the hide animation would play on a view that is
        // not drawn.
        view.setVisibility(View.VISIBLE);
    }
}
