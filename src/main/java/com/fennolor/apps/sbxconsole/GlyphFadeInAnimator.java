/*
 * Sets the glyph image visible at alpha 0 when its animation starts. At the end only the service's
 * bgFadeInAnimator is cleared, so the final alpha is whatever the animation left.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.ImageView;

class GlyphFadeInAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final ImageView view;

    GlyphFadeInAnimator(ConsoleService service, ImageView view) {
        super();
        this.service = service;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(android.animation.Animator animator) {
        this.service.bgFadeInAnimator = null;
    }

    @Override
    public void onAnimationStart(android.animation.Animator animator) {
        this.view.setVisibility(View.VISIBLE);
        this.view.setAlpha(0f);
    }
}
