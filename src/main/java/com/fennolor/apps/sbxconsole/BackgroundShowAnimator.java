/*
 * Makes the background layout visible when its animation starts. At the end, including after a
 * cancel, it sets the service's backgroundSlideAnimator back to null so the field no longer holds
 * this animation.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.BackgroundLayout;

class BackgroundShowAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final BackgroundLayout layout;

    BackgroundShowAnimator(ConsoleService service, com.fennolor.apps.sbxconsole.widget.BackgroundLayout layout) {
        super();
        this.service = service;
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.service.backgroundSlideAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.layout.setVisibility(View.VISIBLE);
    }
}
