/*
 * Maps the surround dial's 0–100 progress onto three steps stored in the fragment's currentPreset:
 * surroundLevel 0, 0.33 or 0.66, surroundIndex 0, 1 or 2, and an enabled flag that is true above
 * step 0. As in the dialogPlus listener, band edges start at 33 and 66. onStartTrackingTouch
 * shifts them according to the starting step, and a callback with no band reverts them to the
 * defaults. onStopTrackingTouch saves the preset and snaps the dial to 0, 50 or 100.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.DialSeekBarView;

class SurroundDialListener
  implements DialSeekBarView.OnSeekBarChangeListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  /**
   * Index 1 is where step 1 begins and index 2 is where step 2 begins; index 0 is not read.
   */
  private int[] bandThresholds = { 0, 33, 66 };
  private int[] savedThresholds = { 0, 33, 66 };
  
  SurroundDialListener(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onProgressChanged(View view, int progress, boolean fromUser, boolean hasBand)
  {
    if (fromUser)
    {
      float value = progress;
      if (value > 100.0F) {
        value = 100.0F;
      }
      if (value < 0.0F) {
        value = 0.0F;
      }
      float percent = value / 100.0F;
      if (!hasBand) {
        this.bandThresholds = this.savedThresholds;
      }
      float dialValue;
      float spinnerIndex;
      // Worked example with the default edges: progress 70 reaches 66, giving level 0.66 and index
      // 2.
      if (value < this.bandThresholds[1])
      {
        dialValue = 0.0F;
        spinnerIndex = 0.0F;
      }
      else if (value < this.bandThresholds[2])
      {
        dialValue = 0.33F;
        spinnerIndex = 1.0F;
      }
      else
      {
        dialValue = 0.66F;
        spinnerIndex = 2.0F;
      }
      // Only the level is compared, so moves inside one band leave the flags and labels unchanged.
      if (dialValue != this.fragment.currentPreset.surroundLevel)
      {
        this.fragment.savePending = true;
        this.fragment.eqChanged = true;
        this.fragment.currentPreset.surroundLevel = dialValue;
        this.fragment.currentPreset.surroundIndex = spinnerIndex;
        this.fragment.currentPreset.surroundEnabled = (dialValue > 0.0F);
        // The dial colour is set only when the dial exists, but the whole label update depends on
        // surroundValueText being present.
        if (this.fragment.surroundValueText != null) {
          if (value < this.bandThresholds[1])
          {
            if (this.fragment.surroundDial != null) {
              this.fragment.surroundDial.setColor(-14309977);
            }
            this.fragment.surroundValueText.setText("0");
            if (this.fragment.surroundLabelText != null) {
              this.fragment.surroundLabelText.setText(R.string.surround_0);
            }
          }
          else if (value < this.bandThresholds[2])
          {
            if (this.fragment.surroundDial != null) {
              this.fragment.surroundDial.setColor(-13976386);
            }
            this.fragment.surroundValueText.setText("1");
            if (this.fragment.surroundLabelText != null) {
              this.fragment.surroundLabelText.setText(R.string.surround_1);
            }
          }
          else
          {
            if (this.fragment.surroundDial != null) {
              this.fragment.surroundDial.setColor(-13577001);
            }
            this.fragment.surroundValueText.setText("2");
            if (this.fragment.surroundLabelText != null) {
              this.fragment.surroundLabelText.setText(R.string.surround_2);
            }
          }
        }
      }
    }
  }
  
  // Shift the band thresholds around the current level while dragging
  public void onStartTrackingTouch(View view)
  {
    // The levels scale to 0, 33 and 66. Because the tests are strict less-than, 33 lands in the
    // middle case and 66 in the last.
    float progress = this.fragment.currentPreset.surroundLevel * 100.0F;
    if (progress < 33.0F) {
      this.bandThresholds = new int[] { 0, 16, 58 };
    } else if (progress < 66.0F) {
      this.bandThresholds = new int[] { 0, 42, 58 };
    } else {
      this.bandThresholds = new int[] { 0, 42, 84 };
    }
  }
  
  public void onStopTrackingTouch(View view)
  {
    float dialValue = 0.0F;
    float dialEnd = 50.0F;
    // The preset is saved before the dial is snapped.
    this.fragment.savePreset();
    if (this.fragment.surroundDial != null)
    {
      float value = this.fragment.currentPreset.surroundLevel * 100.0F;
      float start = this.fragment.currentPreset.surroundLevel * 100.0F;
      
      float continuous = this.fragment.currentPreset.surroundLevel * 100.0F;
      // Step 1 snaps to 50, the dial's midpoint, even though its stored level is 0.33.
      if (start < 33.0F)
      {
        dialEnd = 0.0F;
        dialValue = 0.0F;
      }
      else if (start < 66.0F)
      {
        dialEnd = 50.0F;
        dialValue = 50.0F;
      }
      else
      {
        dialEnd = 100.0F;
        dialValue = 100.0F;
      }
      this.fragment.surroundDial.setProgress((int)dialValue, (int)dialEnd, true);
    }
  }
  
  public void onTouchDown(View view) {}
  
  public void onTouchUp(View view) {}
}
