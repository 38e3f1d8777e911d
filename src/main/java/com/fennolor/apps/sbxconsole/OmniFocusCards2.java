/*
 * Provides the two voice focus cards keyed "OmniDirection" and "Focus" and connects the chosen one
 * to stored preferences and to VoiceFocusEffects. refresh copies the private arrays into seven
 * parallel public lists. findIndex matches the key saved through AppPreferences against those
 * lists. applySelected is a separate step that turns a key into a voice focus setting.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class OmniFocusCards2 {
	
	/**
	 * Index i of each private array describes the same card, and refresh reads all of them in
	 * step.
	 */
	private static final int[] thumbIds = {
		R.drawable.zii_sbxc_thumb_vf_a,
		R.drawable.zii_sbxc_thumb_vf_b
	};

	private static final int[] smallThumbIds = {
		R.drawable.zii_sbxc_thumb_vf_a_small,
		R.drawable.zii_sbxc_thumb_vf_b_small
	};
	
	private static final int[] titleIds = {
		R.string.omni_direction,
		R.string.focus
	};
	
	private static final String[] keys = {
		"OmniDirection", 
		"Focus"
	};
	
	private static final int[] colorValues = {
		0xffd500f9, 
		0xff1de9b6
	};
	
	private static final int[] descriptionIds = {
		R.string.omni_direction_description, 
		R.string.focus_description
	};
	
	private static final String[] labelNames = {
		"Omni Direction", 
		"Focus"
	};
	
	public static ArrayList<Integer> thumbs = new ArrayList<Integer>();
	public static ArrayList<Integer> smallThumbs = new ArrayList<Integer>();
	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> values = new ArrayList<String>();
	public static ArrayList<Integer> colors = new ArrayList<Integer>();
	public static ArrayList<String> descriptions = new ArrayList<String>();
	public static ArrayList<String> labels = new ArrayList<String>();
	
	public static int getCount()
	{
		synchronized (values) {
			return values.size();
		}
	}

	public static int findIndex(Context context, int defaultIndex)
	{
		boolean empty;
		synchronized (values) {
			empty = values.isEmpty();
		}
		if(empty)
			OmniFocusCards2.refresh(context);

		// The saved string is compared without regard to case, so "focus" selects index 1; a null
		// or unknown value falls through to defaultIndex.
		String selected = OmniFocusCards2.getSelected(context);
		synchronized (values) {
			for (int i = 0; i < values.size(); i++) {
				try {
					if (values.get(i).equalsIgnoreCase(selected)) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return defaultIndex;
	}
	

	public static void refresh(Context context)
	{

			// Locks titles then values; callers that take both locks should keep this order.
			synchronized (titles) {
				synchronized (values) {
					thumbs.clear();
					smallThumbs.clear();
					titles.clear();
					values.clear();
					colors.clear();
					descriptions.clear();
					labels.clear();
					// A failed resource lookup is printed and the loop continues with the next
					// card.
					for (int i = 0; i < keys.length; i++) {
						try {
								thumbs.add(thumbIds[i]);
								smallThumbs.add(smallThumbIds[i]);
								titles.add(context.getResources().getString(titleIds[i]));
								values.add(keys[i]);
								colors.add(colorValues[i]);
								descriptions.add(context.getResources().getString(descriptionIds[i]));
								labels.add(labelNames[i]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
	}
	
	/**
	 * Stores the key through AppPreferences; getSelected and findIndex read it back.
	 */
	public static void setSelected(Context context, String value)
	{
		AppPreferences.saveCrystalVoiceVoiceFocus(context, value);
		
	}
	
	public static void applySelected(Context context, String value)
	{
		try
		{
			// Null and "OmniDirection" both apply voiceFocusOff, "Focus" applies voiceFocusOn, and
			// any other string applies nothing.
			if(value == null)
				VoiceFocusEffects.applyVoiceFocus(context, VoiceFocusEffects.voiceFocusOff);
			else if(value.equalsIgnoreCase("OmniDirection"))
				VoiceFocusEffects.applyVoiceFocus(context, VoiceFocusEffects.voiceFocusOff);
			else if(value.equalsIgnoreCase("Focus"))
				VoiceFocusEffects.applyVoiceFocus(context, VoiceFocusEffects.voiceFocusOn);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getSelected(Context context)
	{
		return AppPreferences.getCrystalVoiceVoiceFocus(context);
	}
}
