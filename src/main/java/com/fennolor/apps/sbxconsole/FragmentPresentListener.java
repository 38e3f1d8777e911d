/*
 * Shows a fragment layout when its animation begins and drops the activity's rightPanelAnimator
 * reference when it ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class FragmentPresentListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final FragmentLayout layout;

    FragmentPresentListener(ConsoleActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void onAnimationEnd(Animator animation) {
        // Also called after cancel(), because end follows cancel.
        activity.rightPanelAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // The layout is not hidden again at the end.
        layout.setVisibility(View.VISIBLE);
    }
}
