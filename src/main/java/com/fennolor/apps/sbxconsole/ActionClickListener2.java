/*
 * Click listener that asks the owning sound-mode fragment to revert its preset by calling
 * revertPreset on each click.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class ActionClickListener2
  implements View.OnClickListener
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  ActionClickListener2(ProStudioSpeakerSoundModeFragment fragment)
  {
    this.fragment = fragment;
  }
  
  public void onClick(View v)
  {
    this.fragment.revertPreset();
  }
}
