/*
 * Makes a fragment layout visible as its animation begins and clears the activity's
 * leftPanelAnimator reference when the animation ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class FragmentCloseListener extends AnimatorListenerAdapter {
    final ConsoleActivity activity;
    final FragmentLayout layout;

    FragmentCloseListener(ConsoleActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public void onAnimationEnd(Animator animation) {
        // Reached after cancel() too, so the field does not hold a stopped animator.
        activity.leftPanelAnimator = null;
    }

    public void onAnimationStart(Animator animation) {
        // The layout stays visible at the end; this listener never hides it.
        layout.setVisibility(View.VISIBLE);
    }
}
