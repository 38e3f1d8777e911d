/*
 * Drives the fade of the EQ graph overlay and the four bass/treble min and max labels, using the
 * fragment's spareGain as their shared alpha. Message 1, sent by the slider and graph touch-down
 * callbacks, resets alpha to 1 at once. Message 2, sent one second after touch-up, lowers alpha by
 * 0.05 and reposts itself every 200 ms until it reaches 0. Views are looked up through getView()
 * when isActivityHosted is true and through rootView otherwise. Exceptions during a step are
 * printed and swallowed, and a fade step still reschedules itself afterwards.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class OverlayFadeHandler
  extends Handler
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  OverlayFadeHandler(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  // 1: show the overlay at full opacity, 2: fade it out step by step
  public void handleMessage(Message msg)
  {
    // Case 1 does not cancel a queued message 2. The touch-down callbacks remove it first;
    // otherwise the queued step would resume lowering alpha.
    switch (msg.what)
    {
    case 1: 
      try
      {
        // Alpha is restored to full, and any later fade counts down from this value.
        this.fragment.spareGain = 1.0F;
        if (this.fragment.eqGraph != null)
        {
          this.fragment.eqGraph.setOverlayAlpha(this.fragment.spareGain);
        }
        View labelView;
        View revertView;
        if (this.fragment.isActivityHosted)
        {
          labelView = this.fragment.getView().findViewById(R.id.prostudio_bass_min);
          if (labelView != null) {
            labelView.setAlpha(this.fragment.spareGain);
          }
          revertView = this.fragment.getView().findViewById(R.id.prostudio_bass_max);
          if (revertView != null) {
            revertView.setAlpha(this.fragment.spareGain);
          }
          View btnView = this.fragment.getView().findViewById(R.id.prostudio_treble_min);
          if (btnView != null) {
            btnView.setAlpha(this.fragment.spareGain);
          }
          View resetView = this.fragment.getView().findViewById(R.id.prostudio_treble_max);
          if (resetView != null) {
            resetView.setAlpha(this.fragment.spareGain);
          }
        }
        else
        {
          labelView = this.fragment.rootView.findViewById(R.id.prostudio_bass_min);
          if (labelView != null) {
            labelView.setAlpha(this.fragment.spareGain);
          }
          revertView = this.fragment.rootView.findViewById(R.id.prostudio_bass_max);
          if (revertView != null) {
            revertView.setAlpha(this.fragment.spareGain);
          }
          View btnView = this.fragment.rootView.findViewById(R.id.prostudio_treble_min);
          if (btnView != null) {
            btnView.setAlpha(this.fragment.spareGain);
          }
          View resetView = this.fragment.rootView.findViewById(R.id.prostudio_treble_max);
          if (resetView != null) {
            resetView.setAlpha(this.fragment.spareGain);
          }
        }
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
      break;
    case 2: 
      try
      {
        // Starting from 1.0, steps of 0.05 take about 20 rounds to reach 0, so at 200 ms apart the
        // fade lasts roughly four seconds after its one-second start delay.
        this.fragment.spareGain -= 0.05F;
        // The clamp keeps alpha within [0, 1]; the final step is pinned to 0, which ends the
        // repost loop below.
        if (this.fragment.spareGain > 1.0F) {
          this.fragment.spareGain = 1.0F;
        } else if (this.fragment.spareGain < 0.0F) {
          this.fragment.spareGain = 0.0F;
        }
        if (this.fragment.eqGraph != null)
        {
          this.fragment.eqGraph.setOverlayAlpha(this.fragment.spareGain);
        }
        View labelView;
        View revertView;
        if (this.fragment.isActivityHosted)
        {
          labelView = this.fragment.getView().findViewById(R.id.prostudio_bass_min);
          if (labelView != null) {
            labelView.setAlpha(this.fragment.spareGain);
          }
          revertView = this.fragment.getView().findViewById(R.id.prostudio_bass_max);
          if (revertView != null) {
            revertView.setAlpha(this.fragment.spareGain);
          }
          View btnView = this.fragment.getView().findViewById(R.id.prostudio_treble_min);
          if (btnView != null) {
            btnView.setAlpha(this.fragment.spareGain);
          }
          View resetView = this.fragment.getView().findViewById(R.id.prostudio_treble_max);
          if (resetView != null) {
            resetView.setAlpha(this.fragment.spareGain);
          }
        }
        else
        {
          labelView = this.fragment.rootView.findViewById(R.id.prostudio_bass_min);
          if (labelView != null) {
            labelView.setAlpha(this.fragment.spareGain);
          }
          revertView = this.fragment.rootView.findViewById(R.id.prostudio_bass_max);
          if (revertView != null) {
            revertView.setAlpha(this.fragment.spareGain);
          }
          View btnView = this.fragment.rootView.findViewById(R.id.prostudio_treble_min);
          if (btnView != null) {
            btnView.setAlpha(this.fragment.spareGain);
          }
          View resetView = this.fragment.rootView.findViewById(R.id.prostudio_treble_max);
          if (resetView != null) {
            resetView.setAlpha(this.fragment.spareGain);
          }
        }
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
      // This check sits outside the try block, so a step that threw still reposts while alpha is
      // above 0.
      if (this.fragment.spareGain > 0.0F)
      {
        // Removing any queued message 2 first leaves a single pending step, so fade chains cannot
        // stack.
        removeMessages(2);
        sendEmptyMessageDelayed(2, 200L);
      }
      break;
    }
  }
}
