/*
 * Builds the Near and Far cards from fixed index-aligned tables and maps the saved Crystal Voice
 * SVM preference to a card position. loadCards fills seven parallel public lists under locks on
 * titles, then states. findStateIndex fills them when they are empty and matches the preference
 * that getState reads against the states. applyVoiceSvmState stores a new preference.
 * applyNearFarState separately turns a Near, Far or Off string into a SmartVolumeEffects setting.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class VoiceSvmCards
{
	private static final int[] thumbResIds;
	private static final int[] smallThumbResIds;
	private static final int[] titleResIds;
	/**
	 * These strings are also the values compared with the stored preference, so a saved "near"
	 * matches position 0 despite the case difference.
	 */
	private static final String[] stateValues;
	private static final int[] colorValues;
	private static final int[] descriptionResIds;
	private static final String[] labelValues;
	public static ArrayList<Integer> thumbIds;
	public static ArrayList<Integer> smallThumbIds;
	public static ArrayList<String> titles;
	public static ArrayList<String> states;
	public static ArrayList<Integer> colors;
	public static ArrayList<String> descriptions;
	public static ArrayList<String> labels;
	
	static
	{
		thumbResIds = new int[] { R.drawable.zii_sbxc_thumb_vr_b, R.drawable.zii_sbxc_thumb_vr_c };
		smallThumbResIds = new int[] { R.drawable.zii_sbxc_thumb_vr_b_small, R.drawable.zii_sbxc_thumb_vr_c_small };
		titleResIds = new int[] { R.string.near, R.string.far };
		stateValues = new String[] { "Near", "Far" };
		colorValues = new int[] { -24064, -15138817 };
		descriptionResIds = new int[] { R.string.voice_svm_near_description, R.string.voice_svm_far_description };
		labelValues = new String[] { "Near", "Far" };
		VoiceSvmCards.thumbIds = new ArrayList();
		VoiceSvmCards.smallThumbIds = new ArrayList();
		VoiceSvmCards.titles = new ArrayList();
		VoiceSvmCards.states = new ArrayList();
		VoiceSvmCards.colors = new ArrayList();
		VoiceSvmCards.descriptions = new ArrayList();
		VoiceSvmCards.labels = new ArrayList();
	}
	
	public static int getCount()
	{
		synchronized (VoiceSvmCards.states)
		{
			return VoiceSvmCards.states.size();
		}
	}
	
	// Returns the index of the current state, or defaultIndex if it is not found.
	public static int findStateIndex(final Context context, final int defaultIndex)
	{
		boolean empty;
		synchronized (VoiceSvmCards.states)
		{
			empty = VoiceSvmCards.states.isEmpty();
		}
		if (empty)
		{
			// loadCards runs after the states lock is released, since it takes titles before
			// states itself.
			loadCards(context);
		}
		final String state = getState(context);
		synchronized (VoiceSvmCards.states)
		{
			for (int i = 0; i < VoiceSvmCards.states.size(); ++i)
			{
				try
				{
					// A null preference makes equalsIgnoreCase false for both cards, so
					// defaultIndex is returned.
					if (VoiceSvmCards.states.get(i).equalsIgnoreCase(state))
					{
						return i;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return defaultIndex;
		}
	}
	
	public static void loadCards(final Context context)
	{
		synchronized (VoiceSvmCards.titles)
		{
			synchronized (VoiceSvmCards.states)
			{
				// All seven lists are cleared before refilling so repeated loads do not accumulate
				// entries.
				VoiceSvmCards.thumbIds.clear();
				VoiceSvmCards.smallThumbIds.clear();
				VoiceSvmCards.titles.clear();
				VoiceSvmCards.states.clear();
				VoiceSvmCards.colors.clear();
				VoiceSvmCards.descriptions.clear();
				VoiceSvmCards.labels.clear();
				for (int i = 0; i < VoiceSvmCards.stateValues.length; ++i)
				{
					try
					{
						// Every list receives row i in turn, so position i in any list describes
						// the same card.
						VoiceSvmCards.thumbIds.add(VoiceSvmCards.thumbResIds[i]);
						VoiceSvmCards.smallThumbIds.add(VoiceSvmCards.smallThumbResIds[i]);
						VoiceSvmCards.titles.add(context.getResources().getString(VoiceSvmCards.titleResIds[i]));
						VoiceSvmCards.states.add(VoiceSvmCards.stateValues[i]);
						VoiceSvmCards.colors.add(VoiceSvmCards.colorValues[i]);
						VoiceSvmCards.descriptions.add(context.getResources().getString(VoiceSvmCards.descriptionResIds[i]));
						VoiceSvmCards.labels.add(VoiceSvmCards.labelValues[i]);
						continue;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	public static void applyVoiceSvmState(final Context context, final String crystalVoiceSvm)
	{
		// getState and findStateIndex read this stored value back.
		AppPreferences.saveCrystalVoiceSvm(context, crystalVoiceSvm);
	}
	
	public static String getState(final Context context)
	{
		return AppPreferences.getCrystalVoiceSvm(context);
	}
	
	public static void applyNearFarState(final Context context, final String s)
	{
		try
		{
			// null is handled like "Near" and selects smartVolumeLow.
			if (s == null)
			{
				SmartVolumeEffects.applySmartVolume(context, SmartVolumeEffects.smartVolumeLow);
			}
			else if (s.equalsIgnoreCase("Off"))
			{
				// "Off" has no card in the tables above but is still accepted here.
				SmartVolumeEffects.applySmartVolume(context, SmartVolumeEffects.smartVolumeOff);
			}
			else if (s.equalsIgnoreCase("Near"))
			{
				SmartVolumeEffects.applySmartVolume(context, SmartVolumeEffects.smartVolumeLow);
			}
			else if (s.equalsIgnoreCase("Far"))
			{
				// Strings other than null, Off, Near or Far match no branch and leave the smart
				// volume setting untouched.
				SmartVolumeEffects.applySmartVolume(context, SmartVolumeEffects.smartVolumeHigh);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
