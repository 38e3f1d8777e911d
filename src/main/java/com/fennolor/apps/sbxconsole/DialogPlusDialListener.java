/*
 * Maps the dialogPlus dial's 0–100 progress onto three levels, 0, 0.5 and 1, and stores the level
 * in the fragment's currentPreset along with an enabled flag. Band edges start at 33 and 66.
 * onStartTrackingTouch moves them according to the level the drag starts from, and a callback with
 * no band restores the defaults. onStopTrackingTouch saves the preset and snaps the dial to 0, 50
 * or 100 for the chosen level.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.DialSeekBarView;

class DialogPlusDialListener
  implements DialSeekBarView.OnSeekBarChangeListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  /**
   * Current band edges: index 1 is where level 0.5 begins and index 2 is where level 1 begins;
   * index 0 is not read.
   */
  private int[] bandThresholds = { 0, 33, 66 };
  /**
   * Default edges, restored by onProgressChanged when hasBand is false.
   */
  private int[] savedThresholds = { 0, 33, 66 };
  
  DialogPlusDialListener(ProStudioSpeakerSoundModeFragment fragment)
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
      float spinnerIndex;
      // Worked example with the default edges: progress 40 is at least 33 but under 66, so the
      // level becomes 0.5.
      if (value < this.bandThresholds[1]) {
        spinnerIndex = 0.0F;
      } else if (value < this.bandThresholds[2]) {
        spinnerIndex = 0.5F;
      } else {
        spinnerIndex = 1.0F;
      }
      // Only a change of level sets the flags and updates the label, so dragging within one band
      // does nothing.
      if (spinnerIndex != this.fragment.currentPreset.dialogPlusLevel)
      {
        this.fragment.savePending = true;
        this.fragment.eqChanged = true;
        this.fragment.currentPreset.dialogPlusLevel = spinnerIndex;
        this.fragment.currentPreset.dialogPlusEnabled = (spinnerIndex > 0.0F);
        // The level and enabled flag are stored even when the value text is absent; the colour and
        // label text follow the same band test as the level.
        if (this.fragment.dialogPlusValueText != null) {
          if (value < this.bandThresholds[1])
          {
            this.fragment.dialogPlusDial.setColor(-16751988);
            this.fragment.dialogPlusValueText.setText("0");
            if (this.fragment.dialogPlusLabelText != null) {
              this.fragment.dialogPlusLabelText.setText(R.string.dialogplus_0);
            }
          }
          else if (value < this.bandThresholds[2])
          {
            this.fragment.dialogPlusDial.setColor(-16742721);
            this.fragment.dialogPlusValueText.setText("1");
            if (this.fragment.dialogPlusLabelText != null) {
              this.fragment.dialogPlusLabelText.setText(R.string.dialogplus_1);
            }
          }
          else
          {
            this.fragment.dialogPlusDial.setColor(-16738087);
            this.fragment.dialogPlusValueText.setText("2");
            if (this.fragment.dialogPlusLabelText != null) {
              this.fragment.dialogPlusLabelText.setText(R.string.dialogplus_2);
            }
          }
        }
      }
    }
  }
  
  // Shift the band thresholds around the current level while dragging
  public void onStartTrackingTouch(View view)
  {
    // Level 0 gives 0, level 0.5 gives 50 and level 1 gives 100, which selects one of the three
    // edge sets below. For example, starting from level 0, progress 16 already reaches level 0.5.
    float progress = this.fragment.currentPreset.dialogPlusLevel * 100.0F;
    if (progress < 50.0F) {
      this.bandThresholds = new int[] { 0, 16, 58 };
    } else if (progress < 100.0F) {
      this.bandThresholds = new int[] { 0, 42, 58 };
    } else {
      this.bandThresholds = new int[] { 0, 42, 84 };
    }
  }
  
  public void onStopTrackingTouch(View view)
  {
    float dialValue = 0.0F;
    float dialEnd = 50.0F;
    // The preset is saved before the snap, so the stored level is the one picked during the drag.
    this.fragment.savePreset();
    if (this.fragment.dialogPlusDial != null)
    {
      float value = this.fragment.currentPreset.dialogPlusLevel * 100.0F;
      float start = this.fragment.currentPreset.dialogPlusLevel * 100.0F;
      
      float continuous = this.fragment.currentPreset.dialogPlusLevel * 100.0F;
      if (start < 50.0F)
      {
        dialValue = 0.0F;
        dialEnd = 0.0F;
      }
      else if (start < 100.0F)
      {
        dialValue = 50.0F;
        dialEnd = 50.0F;
      }
      else
      {
        dialValue = 100.0F;
        dialEnd = 100.0F;
      }
      this.fragment.dialogPlusDial.setProgress((int)dialValue, (int)dialEnd, true);
    }
  }
  
  public void onTouchDown(View view) {}
  
  public void onTouchUp(View view) {}
}
