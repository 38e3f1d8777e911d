/*
 * Animator listener for showing a panel. It sets the view VISIBLE as the animation begins and,
 * once it finishes, nulls the service's slideInAnimator while leaving the view visible.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ShowPanelAnimListenerB extends AnimatorListenerAdapter {

    final ConsoleService service;
    final View view;

    ShowPanelAnimListenerB(ConsoleService service, View view) {
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        service.slideInAnimator = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }
}
