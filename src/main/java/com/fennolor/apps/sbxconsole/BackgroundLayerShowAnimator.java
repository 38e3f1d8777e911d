/*
 * Listener for a background slide: the layout is made visible as the animation starts so it shows
 * while moving, and the service's backgroundSlideAnimator is cleared when it ends.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.BackgroundLayout;

class BackgroundLayerShowAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final BackgroundLayout layout;

    BackgroundLayerShowAnimator(ConsoleService service, com.fennolor.apps.sbxconsole.widget.BackgroundLayout layout) {
        super();
        this.service = service;
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        // Android calls onAnimationEnd after a cancel too, so the field is cleared either way.
        this.service.backgroundSlideAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.layout.setVisibility(View.VISIBLE);
    }
}
