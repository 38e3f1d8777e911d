/*
 * Animator listener for the fragment's revert frame. It makes the frame visible when the animation
 * starts and again when it ends, and on end it clears the fragment's revertAnimator reference.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class OverlayAnimationListener
  extends AnimatorListenerAdapter
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  OverlayAnimationListener(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onAnimationEnd(Animator animation)
  {
    this.fragment.revertFrame.setVisibility(View.VISIBLE);
    this.fragment.revertAnimator = null;
  }
  
  public void onAnimationStart(Animator animation)
  {
    this.fragment.revertFrame.setVisibility(View.VISIBLE);
  }
}
