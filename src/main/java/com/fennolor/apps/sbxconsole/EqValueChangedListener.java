/*
 * Keeps the fragment's currentPreset in step when the user edits the EQ graph directly. A changed
 * gain array is copied into the preset. The graph's bass and treble sync gains are then read back,
 * clamped and pushed to the two sliders and their labels, so all three controls show one state. On
 * release the preset is relabelled CustomEQ if it no longer matches its named preset, then saved;
 * touch down and touch up show the overlay and later fade it through the fragment's handler.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.EQView3;

import java.util.Arrays;

class EqValueChangedListener
  implements EQView3.ValueChangedListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  EqValueChangedListener(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onEQValueChanged(View view, float[] oldGains, float[] gains, boolean fromUser, boolean continuous)
  {
    // Null or unchanged gains are ignored, so callbacks that repeat the stored curve set no flags.
    if ((gains != null) && (!Arrays.equals(gains, this.fragment.currentPreset.eqGains)))
    {
      this.fragment.savePending = true;
      this.fragment.eqChanged = true;
      // The array is cloned so later edits to the caller's array do not change the preset.
      this.fragment.currentPreset.eqGains = ((float[])gains.clone());
      float value;
      float percent;
      if (this.fragment.bassSlider != null)
      {
        // This uses the same ±9 clamp and percent formula as the slider listeners; for example, a
        // sync gain of -4.5 gives bassPercent -50.
        value = this.fragment.eqGraph.getBassSyncGain();
        if (value > 9.0F) {
          value = 9.0F;
        }
        if (value < -9.0F) {
          value = -9.0F;
        }
        percent = 100.0F * value / 9.0F;
        this.fragment.currentPreset.bassPercent = percent;
        this.fragment.currentPreset.bassGain = value;
        // BassSliderListener and TrebleSliderListener change the preset only when fromUser is
        // true, so if setProgress reports false, this update does not feed back into the graph.
        this.fragment.bassSlider.setProgress(Utils.roundPixels(this.fragment.currentPreset.bassGain));
        if (this.fragment.bassValueText != null) {
          this.fragment.bassValueText.setText(Utils.formatSignedRounded(this.fragment.currentPreset.bassGain));
        }
      }
      if (this.fragment.trebleSlider != null)
      {
        value = this.fragment.eqGraph.getTrebleSyncGain();
        if (value > 9.0F) {
          value = 9.0F;
        }
        if (value < -9.0F) {
          value = -9.0F;
        }
        percent = 100.0F * value / 9.0F;
        this.fragment.currentPreset.treblePercent = percent;
        this.fragment.currentPreset.trebleGain = value;
        this.fragment.trebleSlider.setProgress(Utils.roundPixels(this.fragment.currentPreset.trebleGain));
        if (this.fragment.trebleValueText != null) {
          this.fragment.trebleValueText.setText(Utils.formatSignedRounded(this.fragment.currentPreset.trebleGain));
        }
      }
    }
  }
  
  public void onStartTrackingTouch(View view) {}
  
  public void onStopTrackingTouch(View view)
  {
    // The current gains are compared against the stored gains of the preset named eqName. Any
    // difference renames it CustomEQ, refreshes blasterXFactor and reselects the spinner.
    if ((this.fragment.currentPreset.eqName != null) && (!this.fragment.currentPreset.eqName.equalsIgnoreCase("CustomEQ")))
    {
      float[] low = EqualizerPresets.getBandGains(this.fragment.getHostContext(), EqualizerPresets.findIndex(this.fragment.getHostContext(), this.fragment.currentPreset.eqName));
      if ((low != null) && (!Arrays.equals(low, this.fragment.currentPreset.eqGains)))
      {
        this.fragment.currentPreset.eqName = "CustomEQ";
        this.fragment.currentPreset.blasterXFactor = EqualizerPresets.getBlasterXFactor(this.fragment.getHostContext(), this.fragment.currentPreset.eqName);
        if (this.fragment.eqSpinner != null)
        {
          this.fragment.eqSpinner.setAdapter(this.fragment.spinnerAdapter);
          this.fragment.eqSpinner.setSelection(EqualizerPresets.findIndex(this.fragment.getHostContext(), this.fragment.currentPreset.eqName));
        }
      }
    }
    // The preset is saved on every release.
    this.fragment.savePreset();
  }
  
  public void onTouchDown(View view)
  {
    if (this.fragment.uiHandler != null)
    {
      this.fragment.uiHandler.removeMessages(1);
      this.fragment.uiHandler.removeMessages(2);
      this.fragment.uiHandler.sendEmptyMessage(1);
    }
  }
  
  public void onTouchUp(View view)
  {
    if (this.fragment.uiHandler != null)
    {
      this.fragment.uiHandler.removeMessages(1);
      this.fragment.uiHandler.removeMessages(2);
      this.fragment.uiHandler.sendEmptyMessageDelayed(2, 1000L);
    }
  }
}
