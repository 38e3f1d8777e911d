/*
 * Offers the two Smart Volume cards and translates a saved card key into a SbxEffectsManager
 * state. refresh fills seven parallel public lists from the private arrays, and findIndex matches
 * the key read through AppPreferences. parseMode and applySelected share one string-to-state
 * mapping: the first returns the state, and the second passes it to SbxEffectsManager.applyEffect.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class SmartVolumeCards {
	
	/**
	 * Index i of every private array describes the same card; the titles pair the normal and night
	 * strings with the keys "Auto" and "Nightmode".
	 */
	private static final int[] thumbIds = {
		R.drawable.zii_sbxc_thumb_svm_mild,
		R.drawable.zii_sbxc_thumb_svm_auto
	};

	private static final int[] smallThumbIds = {
		R.drawable.zii_sbxc_thumb_svm_mild_small,
		R.drawable.zii_sbxc_thumb_svm_auto_small
	};
	
	private static final int[] titleIds = {
		R.string.normal,
		R.string.night
	};
	
	/**
	 * parseMode and applySelected also accept "Off" and "Loud", which no card here produces.
	 */
	private static final String[] keys = {
		"Auto",
		"Nightmode"
	};
	
	private static final int[] colorValues = {
		0xff00ffbf, 
		0xff7800ff
	};
	
	private static final int[] descriptionIds = {
		R.string.svm_normal_description,
		R.string.svm_night_description
	};
	
	private static final String[] labelNames = {
		"Auto",
		"Night Mode"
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
		synchronized (SmartVolumeCards.values) {
			empty = values.isEmpty();
		}
		
		if(empty)
			SmartVolumeCards.refresh(context);
		// The lookup ignores case, so a saved "nightmode" gives index 1; null or unknown values
		// fall back to defaultIndex.
		String selected = SmartVolumeCards.getSelected(context);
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
	
	public static SmartVolumeMode parseMode(String value)
	{
		try
		{
			// Null defaults to normalState, the same state that "Auto" gives.
			if(value == null)
				return SbxEffectsManager.normalState;
			else if(value.equalsIgnoreCase("Off"))
				return SbxEffectsManager.offState;
			else if(value.equalsIgnoreCase("Auto"))
				return SbxEffectsManager.normalState;
			else if(value.equalsIgnoreCase("Loud"))
				return SbxEffectsManager.wideState;
			else if(value.equalsIgnoreCase("Nightmode"))
				return SbxEffectsManager.ultraWideState;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached for unrecognised strings such as "Quiet", which therefore map to normalState as
		// well.
		return SbxEffectsManager.normalState;
	}

	public static void refresh(Context context)
	{
			// Locks titles then values; keep this order in any code that takes both locks.
			synchronized (titles) {
				synchronized (values) {
					SmartVolumeCards.thumbs.clear();
					SmartVolumeCards.smallThumbs.clear();
					SmartVolumeCards.titles.clear();
					SmartVolumeCards.values.clear();
					SmartVolumeCards.colors.clear();
					SmartVolumeCards.descriptions.clear();
					SmartVolumeCards.labels.clear();
					// A failed lookup is printed and the loop continues with the next card.
					for (int i = 0; i < SmartVolumeCards.keys.length; i++) {
						try {
							SmartVolumeCards.thumbs.add(SmartVolumeCards.thumbIds[i]);
							SmartVolumeCards.smallThumbs.add(SmartVolumeCards.smallThumbIds[i]);
							SmartVolumeCards.titles.add(context.getResources().getString(SmartVolumeCards.titleIds[i]));
							SmartVolumeCards.values.add(SmartVolumeCards.keys[i]);
							SmartVolumeCards.colors.add(SmartVolumeCards.colorValues[i]);
							SmartVolumeCards.descriptions.add(context.getResources().getString(SmartVolumeCards.descriptionIds[i]));
							SmartVolumeCards.labels.add(SmartVolumeCards.labelNames[i]);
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
		AppPreferences.saveSpeakerSvm(context, value);
	}
	
	public static String getSelected(Context context)
	{
		return AppPreferences.getSpeakerSvm(context);
	}
	
	public static void applySelected(Context context, String value)
	{
		try
		{
			// Unlike parseMode, an unrecognised string here falls through every branch and applies
			// nothing, while null still applies normalState.
			if(value == null)
				SbxEffectsManager.applyEffect(context, SbxEffectsManager.normalState);
			else if(value.equalsIgnoreCase("Off"))
				SbxEffectsManager.applyEffect(context, SbxEffectsManager.offState);
			else if(value.equalsIgnoreCase("Auto"))
				SbxEffectsManager.applyEffect(context, SbxEffectsManager.normalState);
			else if(value.equalsIgnoreCase("Loud"))
				SbxEffectsManager.applyEffect(context, SbxEffectsManager.wideState);
			else if(value.equalsIgnoreCase("Nightmode"))
				SbxEffectsManager.applyEffect(context, SbxEffectsManager.ultraWideState);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
