/*
 * Applies a preset chosen from the sound-mode spinner to the fragment. The selected position gives
 * a key. If that key differs from the current eqName, the preset's band gains, name and
 * blasterXFactor are loaded into currentPreset and the EQ graph is set to those gains. The bass
 * and treble sliders are then refreshed from the graph's sync gains, and the preset is saved.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.widget.AdapterView;

class SoundModeItemSelectedListener
  implements AdapterView.OnItemSelectedListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  SoundModeItemSelectedListener(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    SbxLog.logDebug("SbxConsole.ProStudioSpeakerSoundModeFragment", "[onItemSelected] " + parent.getItemAtPosition(position).toString());
    String key = EqualizerPresets.getKey(this.fragment.getHostContext(), position);
    // The comparison ignores case, and a null key is skipped, so reselecting the current preset
    // leaves the gains untouched and saves nothing.
    if ((key != null) && (!key.equalsIgnoreCase(this.fragment.currentPreset.eqName)))
    {
      this.fragment.savePending = true;
      this.fragment.eqChanged = true;
      float[] gains = EqualizerPresets.getBandGains(this.fragment.getHostContext(), position);
      this.fragment.currentPreset.eqGains = ((float[])gains.clone());
      this.fragment.currentPreset.eqName = key;
      this.fragment.currentPreset.blasterXFactor = EqualizerPresets.getBlasterXFactor(this.fragment.getHostContext(), this.fragment.currentPreset.eqName);
      if (this.fragment.eqGraph != null) {
        // The graph receives the new gains before getBassSyncGain and getTrebleSyncGain are read
        // below.
        this.fragment.eqGraph.setEQGains(gains, true);
      }
      float value;
      float percent;
      if ((this.fragment.bassSlider != null) && (this.fragment.eqGraph != null))
      {
        // The value is clamped to ±9 with percent = 100 × value / 9; for example, 6 gives 66.7.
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
        this.fragment.bassSlider.setProgress(Utils.roundPixels(this.fragment.currentPreset.bassGain));
        if (this.fragment.bassValueText != null) {
          this.fragment.bassValueText.setText(Utils.formatSignedRounded(this.fragment.currentPreset.bassGain));
        }
      }
      if ((this.fragment.trebleSlider != null) && (this.fragment.eqGraph != null))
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
      // The preset is saved only inside the changed branch.
      this.fragment.savePreset();
    }
  }
  
  public void onNothingSelected(AdapterView<?> parent) {}
}
