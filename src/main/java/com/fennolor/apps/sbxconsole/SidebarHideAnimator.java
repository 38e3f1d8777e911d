/*
 * Sidebar slide-out listener: the sidebar stays visible during the animation and becomes invisible
 * when it ends or is cancelled, and the service's slideOutAnimator is reset to null.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class SidebarHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    SidebarHideAnimator(ConsoleService service, View view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.view.setVisibility(View.INVISIBLE);
        this.service.slideOutAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
    }
}
