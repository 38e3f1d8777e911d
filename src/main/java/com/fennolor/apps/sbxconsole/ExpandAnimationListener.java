/*
 * Re-asserts the mid layout's visibility when the expand animation ends, but only if
 * SpeakerCards.enabled is still true; a collapse started during the animation leaves the hiding to
 * CollapseAnimationListener.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;

class ExpandAnimationListener implements Animation.AnimationListener {

    final CardListAdapter adapter;

    final View view;

    ExpandAnimationListener(CardListAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (view != null && SpeakerCards.enabled) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
