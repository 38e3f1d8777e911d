/*
 * Spinner adapter for the sound-mode preset list that restyles the rows ArrayAdapter builds.
 * Drop-down rows are centred, with a highlight background, light sans-serif text and a shadow. The
 * closed view gets the matching text size and an icon looked up from the preset key at its
 * position.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class SoundModeSpinnerAdapter
  extends ArrayAdapter<String>
{
  final ProStudioSpeakerSoundModeFragment fragment;
  
  SoundModeSpinnerAdapter(ProStudioSpeakerSoundModeFragment fragment, Context paramContext1, int paramInt1, int paramInt2, List paramList)
  {
    super(paramContext1, paramInt1, paramInt2, paramList);
    this.fragment = fragment;
  }
  
  public View getDropDownView(int position, View convertView, ViewGroup parent)
  {
    View dropdown = super.getDropDownView(position, convertView, parent);
    // Styling applies only when the row is a TextView; other layouts pass through unchanged.
    if ((dropdown != null) && ((dropdown instanceof TextView)))
    {
      ((TextView)dropdown).setGravity(17);
      ((TextView)dropdown).setBackgroundResource(R.drawable.drawerlist_item_highlight);
      ((TextView)dropdown).setTypeface(Typeface.create("sans-serif-light", 0));
      // Activity-hosted text uses the pixel dimension font_18, since unit 0 means pixels;
      // otherwise the size is 18 in the default scaled-pixel unit.
      if (this.fragment.isActivityHosted) {
        ((TextView)dropdown).setTextSize(0, getContext().getResources().getDimensionPixelSize(R.dimen.font_18));
      } else {
        ((TextView)dropdown).setTextSize(18.0F);
      }
      ((TextView)dropdown).setShadowLayer(2.0F, 0.0F, 2.0F, -2147483648);
    }
    return dropdown;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = super.getView(position, convertView, parent);
    if (view != null)
    {
      TextView textView = (TextView)view.findViewById(android.R.id.text1);
      if (textView != null) {
        if (this.fragment.isActivityHosted) {
          textView.setTextSize(0, getContext().getResources().getDimensionPixelSize(R.dimen.font_18));
        } else {
          textView.setTextSize(18.0F);
        }
      }
      ImageView imageView = (ImageView)view.findViewById(R.id.spinner_icon);
      // The icon comes from getSmallIconId for the key at this position.
      if (imageView != null) {
        imageView.setImageResource(EqualizerPresets.getSmallIconId(getContext(), EqualizerPresets.getKey(getContext(), position)));
      }
    }
    return view;
  }
}
