/*
 * Handles the bass slider of the sound-mode fragment, writing its value into the fragment's
 * currentPreset and keeping the EQ graph in step. During a drag, onProgressChanged clamps and
 * stores the gain and pushes it into the graph, and the graph's resulting band gains become the
 * preset's eqGains. On release, onStopTrackingTouch relabels the preset as CustomEQ if those bands
 * no longer match the named preset, then saves. Touch down and touch up drive the fragment's
 * overlay handler: the overlay shows at once and fades one second after release.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

import com.fennolor.apps.sbxconsole.widget.SlideSeekBarView;

import java.util.Arrays;

class BassSliderListener
  implements SlideSeekBarView.OnSeekBarChangeListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  BassSliderListener(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onProgressChanged(View view, int progress, boolean fromUser)
  {
    if (fromUser)
    {
      // Progress is clamped to ±9 and mapped to a percent of full scale; for example, progress 3
      // gives 33.3, and progress 12 clamps to 9, giving 100.
      float value = progress;
      if (value > 9.0F) {
        value = 9.0F;
      }
      if (value < -9.0F) {
        value = -9.0F;
      }
      float percent = 100.0F * value / 9.0F;
      // Equal values skip everything, so repeated callbacks at one position neither set the change
      // flags nor touch the graph.
      if (value != this.fragment.currentPreset.bassGain)
      {
        this.fragment.savePending = true;
        this.fragment.eqChanged = true;
        this.fragment.surroundChanged = true;
        this.fragment.currentPreset.bassPercent = percent;
        this.fragment.currentPreset.bassGain = value;
        if (this.fragment.bassValueText != null) {
          this.fragment.bassValueText.setText(Utils.formatSignedRounded(this.fragment.currentPreset.bassGain));
        }
        if (this.fragment.eqGraph != null)
        {
          // Bass sync must be set before getEQGains is read, so the copied bands include this bass
          // change; the clone keeps the preset's array separate from the graph's.
          this.fragment.eqGraph.setBassSyncGain(this.fragment.currentPreset.bassGain, true);
          float[] eqGains = this.fragment.eqGraph.getEQGains();
          this.fragment.currentPreset.eqGains = ((float[])eqGains.clone());
        }
      }
    }
  }
  
  public void onStartTrackingTouch(View view)
  {
    if (this.fragment.eqGraph != null)
    {
      // The graph is set up for the drag: its bass/treble reference is captured, the shadow is
      // hidden and bass sync is turned on. onStopTrackingTouch restores the shadow and turns sync
      // off.
      this.fragment.eqGraph.setBassTrebleRef();
      this.fragment.eqGraph.setShadow(false, true);
      this.fragment.eqGraph.setBassSync(true, true);
    }
  }
  
  public void onStopTrackingTouch(View view)
  {
    if (this.fragment.eqGraph != null)
    {
      this.fragment.eqGraph.setShadow(true, true);
      this.fragment.eqGraph.setBassSync(false, true);
    }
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
    // The preset is saved on every release, whether or not it was renamed.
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
