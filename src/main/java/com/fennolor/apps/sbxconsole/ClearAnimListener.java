/*
 * Animator listener that drops the service's bottomBarBlinkAnimator reference when the animation
 * ends. Its start callback does nothing. A cancelled animation also reaches onAnimationEnd, so the
 * field is cleared in that case too.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ClearAnimListener extends AnimatorListenerAdapter {

    final ConsoleService service;

    ClearAnimListener(ConsoleService service) {
        this.service = service;
    }

    @Override
    public void onAnimationStart(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) {
        service.bottomBarBlinkAnimator = null;
    }
}
