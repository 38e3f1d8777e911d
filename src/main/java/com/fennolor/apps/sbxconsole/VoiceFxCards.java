/*
 * Builds the voice effect cards from eight tables of eighteen rows, arranged in a saved order, and
 * links card positions to the effect id kept in ConsoleState.recordProfile. loadEffects starts
 * from the identity order and lets AppPreferences.loadMegaphoneOrdering rearrange it. It then
 * copies each row in that order into eight public lists under locks on titles, then states.
 * findEffectIndex fills the lists if needed and searches effectIds for the recorded effect.
 * applyEffectState turns a card's state and effect id into a VoiceFxEffects call.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class VoiceFxCards
{
	private static final int[] thumbResIds;
	private static final int[] smallThumbResIds;
	private static final int[] titleResIds;
	private static final String[] stateValues;
	/**
	 * Effect ids do not all equal their row: row 6 carries id 18 and no row carries 6, so
	 * positions and ids are not interchangeable.
	 */
	private static final int[] effectIdValues;
	private static final int[] colorValues;
	private static final int[] descriptionResIds;
	private static final String[] labelValues;
	public static ArrayList<Integer> thumbIds;
	public static ArrayList<Integer> smallThumbIds;
	public static ArrayList<String> titles;
	public static ArrayList<String> states;
	public static ArrayList<Integer> effectIds;
	public static ArrayList<Integer> colors;
	public static ArrayList<String> descriptions;
	public static ArrayList<String> labels;
	/**
	 * order.get(j) is the table row shown at list position j, after the saved ordering is applied.
	 */
	public static ArrayList<Integer> order;
	
	static
	{
		thumbResIds = new int[] { R.drawable.thumb_fx_01, R.drawable.thumb_fx_02, R.drawable.thumb_fx_03, R.drawable.thumb_fx_04, R.drawable.thumb_fx_05, R.drawable.thumb_fx_06, R.drawable.thumb_fx_19, R.drawable.thumb_fx_08, R.drawable.thumb_fx_09, R.drawable.thumb_fx_10, R.drawable.thumb_fx_11, R.drawable.thumb_fx_12, R.drawable.thumb_fx_13, R.drawable.thumb_fx_14, R.drawable.thumb_fx_15, R.drawable.thumb_fx_16, R.drawable.thumb_fx_17, R.drawable.thumb_fx_18 };
		smallThumbResIds = new int[] { R.drawable.thumb_fx_01_small, R.drawable.thumb_fx_02_small, R.drawable.thumb_fx_03_small, R.drawable.thumb_fx_04_small, R.drawable.thumb_fx_05_small, R.drawable.thumb_fx_06_small, R.drawable.thumb_fx_19_small, R.drawable.thumb_fx_08_small, R.drawable.thumb_fx_09_small, R.drawable.thumb_fx_10_small, R.drawable.thumb_fx_11_small, R.drawable.thumb_fx_12_small, R.drawable.thumb_fx_13_small, R.drawable.thumb_fx_14_small, R.drawable.thumb_fx_15_small, R.drawable.thumb_fx_16_small, R.drawable.thumb_fx_17_small, R.drawable.thumb_fx_18_small };
		titleResIds = new int[] { R.string.neutral, R.string.female_to_male, R.string.male_to_female, R.string.scrappy_kid, R.string.elderly, R.string.deep_voice, R.string.yell, R.string.unstable, R.string.emo, R.string.elf, R.string.dwarf, R.string.demon, R.string.alien_infiltrator, R.string.alien_brute, R.string.orc, R.string.marine, R.string.munchkin, R.string.robot };
		// Only row 0 is "off"; every other row is "on" and differs by effect id.
		stateValues = new String[] { "off", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on" };
		effectIdValues = new int[] { 0, 1, 2, 3, 4, 5, 18, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
		colorValues = new int[] { -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444, -3355444 };
		descriptionResIds = new int[] { R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description, R.string.voicefx_neutral_description };
		labelValues = new String[] { "Neutral", "Male", "Female", "Kid", "Elderly", "Deep Voice", "Yell", "Unstable", "Emo", "Elf", "Dwarf", "Demon", "Infiltrator", "Brute", "Orc", "Marine", "Chipmunk", "Robot" };
		VoiceFxCards.thumbIds = new ArrayList();
		VoiceFxCards.smallThumbIds = new ArrayList();
		VoiceFxCards.titles = new ArrayList();
		VoiceFxCards.states = new ArrayList();
		VoiceFxCards.effectIds = new ArrayList();
		VoiceFxCards.colors = new ArrayList();
		VoiceFxCards.descriptions = new ArrayList();
		VoiceFxCards.labels = new ArrayList();
		VoiceFxCards.order = new ArrayList();
	}
	
	public static int getCount()
	{
		synchronized (VoiceFxCards.effectIds)
		{
			return VoiceFxCards.effectIds.size();
		}
	}
	
	public static void loadEffects(final Context context)
	{
		synchronized (VoiceFxCards.titles)
		{
			synchronized (VoiceFxCards.states)
			{
				// All nine lists, order included, are cleared so each load starts fresh.
				VoiceFxCards.thumbIds.clear();
				VoiceFxCards.smallThumbIds.clear();
				VoiceFxCards.titles.clear();
				VoiceFxCards.states.clear();
				VoiceFxCards.effectIds.clear();
				VoiceFxCards.colors.clear();
				VoiceFxCards.descriptions.clear();
				VoiceFxCards.labels.clear();
				VoiceFxCards.order.clear();
				// The identity order 0..17 is the starting point, so if the saved ordering leaves
				// it alone the lists follow table order.
				for (int i = 0; i < VoiceFxCards.stateValues.length; ++i)
				{
					VoiceFxCards.order.add(i);
				}
				AppPreferences.loadMegaphoneOrdering(context, VoiceFxCards.order);
				// Example: an order beginning 6, 0 puts the Yell row (effect id 18) at position 0
				// and the Neutral row (id 0) at position 1.
				for (int j = 0; j < VoiceFxCards.stateValues.length; ++j)
				{
					try
					{
						// An order value outside 0..17 fails at this first table lookup, before
						// anything is added to any list, so that position is skipped.
						VoiceFxCards.thumbIds.add(VoiceFxCards.thumbResIds[VoiceFxCards.order.get(j)]);
						VoiceFxCards.smallThumbIds.add(VoiceFxCards.smallThumbResIds[VoiceFxCards.order.get(j)]);
						VoiceFxCards.titles.add(context.getResources().getString(VoiceFxCards.titleResIds[VoiceFxCards.order.get(j)]));
						VoiceFxCards.states.add(VoiceFxCards.stateValues[VoiceFxCards.order.get(j)]);
						VoiceFxCards.effectIds.add(VoiceFxCards.effectIdValues[VoiceFxCards.order.get(j)]);
						VoiceFxCards.colors.add(VoiceFxCards.colorValues[VoiceFxCards.order.get(j)]);
						VoiceFxCards.descriptions.add(context.getResources().getString(VoiceFxCards.descriptionResIds[VoiceFxCards.order.get(j)]));
						VoiceFxCards.labels.add(VoiceFxCards.labelValues[VoiceFxCards.order.get(j)]);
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
	
	public static void setVoiceEffect(final Context context, final int voiceEffect)
	{
		// This is shared state; getVoiceEffect and findEffectIndex read the value back.
		ConsoleState.recordProfile = voiceEffect;
	}
	
	public static void applyEffectState(final Context context, final String s, final int effectId)
	{
		try
		{
			// null and "off" both apply voiceFxOff and ignore effectId; strings other than "on" do
			// nothing.
			if (s == null)
			{
				VoiceFxEffects.applyVoiceFx(context, VoiceFxEffects.voiceFxOff);
			}
			else if (s.equalsIgnoreCase("off"))
			{
				VoiceFxEffects.applyVoiceFx(context, VoiceFxEffects.voiceFxOff);
			}
			else if (s.equalsIgnoreCase("on"))
			{
				// The shared voiceFxOn object is changed in place before it is applied, so its
				// mode keeps the last chosen effect id.
				VoiceFxEffects.voiceFxOn.mode = effectId;
				VoiceFxEffects.applyVoiceFx(context, VoiceFxEffects.voiceFxOn);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static int getVoiceEffect(final Context context)
	{
		return ConsoleState.recordProfile;
	}
	
	// Returns the index of the current voice effect, or defaultIndex if it is not found.
	public static int findEffectIndex(final Context context, final int defaultIndex)
	{
		boolean empty;
		// Emptiness is judged on effectIds, the same list getCount reports.
		synchronized (VoiceFxCards.effectIds)
		{
			empty = VoiceFxCards.effectIds.isEmpty();
		}
		if (empty)
		{
			// loadEffects runs outside the effectIds lock and takes titles, then states, itself.
			loadEffects(context);
		}
		final int voiceEffect = getVoiceEffect(context);
		synchronized (VoiceFxCards.effectIds)
		{
			for (int i = 0; i < VoiceFxCards.effectIds.size(); ++i)
			{
				try
				{
					// The Integer is unboxed for the comparison. With recordProfile 18 and the
					// identity order this returns 6, and an id absent from the list yields
					// defaultIndex.
					if (VoiceFxCards.effectIds.get(i) == voiceEffect)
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
}
