/*
 * Makes the toolbar visible as it starts sliding out, hides it at the end and clears the service's
 * slideOutAnimator, which the other hide listeners in this package also clear.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ToolbarHideAnimator extends android.animation.AnimatorListenerAdapter {
    final ConsoleService service;
    final View view;

    ToolbarHideAnimator(ConsoleService service, View view) {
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
