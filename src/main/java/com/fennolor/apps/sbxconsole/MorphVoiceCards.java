/*
 * Builds the list of voice morph cards in a stored order and links the chosen card to the
 * megaphone effect. refresh starts from the eighteen source entries, lets AppPreferences reorder
 * them, and copies each field into nine parallel public lists. findIndex finds the card whose
 * effect id equals the level held in ConsoleState. setLevel and getLevel only touch ConsoleState,
 * while setPreset is the call that pushes a megaphone setting through MegaphoneEffects.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class MorphVoiceCards {
	
	/**
	 * The eight private arrays are parallel: source index n of each describes one morph, and
	 * refresh reads them all through the same selectionIndices entry.
	 */
	private static final int[] thumbIds = {
		R.drawable.thumb_fx_01,
		R.drawable.thumb_fx_02,
		R.drawable.thumb_fx_03,
		R.drawable.thumb_fx_04,
		R.drawable.thumb_fx_05,
		R.drawable.thumb_fx_06,
		R.drawable.thumb_fx_19,
		R.drawable.thumb_fx_08,
		R.drawable.thumb_fx_09,
		R.drawable.thumb_fx_10,
		R.drawable.thumb_fx_11,
		R.drawable.thumb_fx_12,
		R.drawable.thumb_fx_13,
		R.drawable.thumb_fx_14,
		R.drawable.thumb_fx_15,
		R.drawable.thumb_fx_16,
		R.drawable.thumb_fx_17,
		R.drawable.thumb_fx_18
	};

	private static final int[] smallThumbIds = {
		R.drawable.thumb_fx_01_small,
		R.drawable.thumb_fx_02_small,
		R.drawable.thumb_fx_03_small,
		R.drawable.thumb_fx_04_small,
		R.drawable.thumb_fx_05_small,
		R.drawable.thumb_fx_06_small,
		R.drawable.thumb_fx_19_small,
		R.drawable.thumb_fx_08_small,
		R.drawable.thumb_fx_09_small,
		R.drawable.thumb_fx_10_small,
		R.drawable.thumb_fx_11_small,
		R.drawable.thumb_fx_12_small,
		R.drawable.thumb_fx_13_small,
		R.drawable.thumb_fx_14_small,
		R.drawable.thumb_fx_15_small,
		R.drawable.thumb_fx_16_small,
		R.drawable.thumb_fx_17_small,
		R.drawable.thumb_fx_18_small
	};
	
	private static final int[] titleIds = {
		R.string.neutral,
		R.string.female_to_male,
		R.string.male_to_female,
		R.string.scrappy_kid,
		R.string.elderly,
		R.string.deep_voice,
		R.string.yell,
		R.string.unstable,
		R.string.emo,
		R.string.elf,
		R.string.dwarf,
		R.string.demon,
		R.string.alien_infiltrator,
		R.string.alien_brute,
		R.string.orc,
		R.string.marine,
		R.string.munchkin,
		R.string.robot
	};

	/**
	 * Only the first entry is "off"; the rest share "on" and differ only in effectIdValues, which
	 * is why findIndex matches on effect ids instead of keys.
	 */
	private static final String[] keys = {
		"off", 
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on",
		"on"
	};
	
	private static final int[] effectIdValues = {
		0,
		1,
		2,
		3,
		4,
		5,
		18,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17
	};
	
	private static final int[] colorValues = {
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
		0xffcccccc, 
	};
	
	private static final int[] descriptionIds = {
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description,
		R.string.megaphonefx_neutral_description
	};
	
	private static final String[] labelNames = {
		"Neutral",
		"Male",
		"Female",
		"Kid",
		"Elderly",
		"Deep Voice",
		"Yell",
		"Unstable",
		"Emo",
		"Elf",
		"Dwarf",
		"Demon",
		"Infiltrator",
		"Brute",
		"Orc",
		"Marine",
		"Chipmunk",
		"Robot"
	};
	
	public static ArrayList<Integer> thumbs = new ArrayList<Integer>();
	public static ArrayList<Integer> smallThumbs = new ArrayList<Integer>();
	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> values = new ArrayList<String>();
	public static ArrayList<Integer> effectIds = new ArrayList<Integer>();
	public static ArrayList<Integer> colors = new ArrayList<Integer>();
	public static ArrayList<String> descriptions = new ArrayList<String>();
	public static ArrayList<String> labels = new ArrayList<String>();
	/**
	 * Holds, for each displayed position, the source index that position was built from.
	 */
	public static ArrayList<Integer> selectionIndices = new ArrayList<Integer>();
	
	public static int getCount()
	{
		synchronized (MorphVoiceCards.effectIds) {
			return MorphVoiceCards.effectIds.size();
		}
	}

	public static int findIndex(Context context, int defaultIndex)
	{
		boolean empty;
		synchronized (MorphVoiceCards.effectIds) {
			empty = MorphVoiceCards.effectIds.isEmpty();
		}
		if(empty)
			MorphVoiceCards.refresh(context);
		int val = MorphVoiceCards.getLevel(context);
		synchronized (MorphVoiceCards.effectIds) {
			for (int i = 0; i < MorphVoiceCards.effectIds.size(); i++) {
				try {
					// The Integer from the list is unboxed here, so this compares numeric values,
					// not object identity.
					if (MorphVoiceCards.effectIds.get(i) == val) {
						return i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when no card carries the current level, for example a level that appears nowhere
		// in effectIdValues.
		return defaultIndex;
	}
	

	public static void refresh(Context context)
	{

		synchronized (MorphVoiceCards.titles) {
			synchronized (MorphVoiceCards.values) {
				MorphVoiceCards.thumbs.clear();
				MorphVoiceCards.smallThumbs.clear();
				MorphVoiceCards.titles.clear();
				MorphVoiceCards.values.clear();
				MorphVoiceCards.effectIds.clear();
				MorphVoiceCards.colors.clear();
				MorphVoiceCards.descriptions.clear();
				MorphVoiceCards.labels.clear();
				MorphVoiceCards.selectionIndices.clear();
				// Starts from the identity order 0..17, so if loadMegaphoneOrdering leaves the
				// list as it is, the cards appear in source order.
				for (int i = 0; i < MorphVoiceCards.keys.length; i++) {
					MorphVoiceCards.selectionIndices.add(i);
				}
				AppPreferences.loadMegaphoneOrdering(context, MorphVoiceCards.selectionIndices);
				// Position i takes every field from source index selectionIndices.get(i). For
				// example, if the loaded order begins with 5, then thumbs, titles and effectIds at
				// position 0 all come from entry 5, and findIndex returns 0 for level 5.
				for (int i = 0; i < MorphVoiceCards.keys.length; i++) {
					try {
						MorphVoiceCards.thumbs.add(MorphVoiceCards.thumbIds[MorphVoiceCards.selectionIndices.get(i)]);
						MorphVoiceCards.smallThumbs.add(MorphVoiceCards.smallThumbIds[MorphVoiceCards.selectionIndices.get(i)]);
						MorphVoiceCards.titles.add(context.getResources().getString(MorphVoiceCards.titleIds[MorphVoiceCards.selectionIndices.get(i)]));
						MorphVoiceCards.values.add(MorphVoiceCards.keys[MorphVoiceCards.selectionIndices.get(i)]);
						MorphVoiceCards.effectIds.add(MorphVoiceCards.effectIdValues[MorphVoiceCards.selectionIndices.get(i)]);
						MorphVoiceCards.colors.add(MorphVoiceCards.colorValues[MorphVoiceCards.selectionIndices.get(i)]);
						MorphVoiceCards.descriptions.add(context.getResources().getString(MorphVoiceCards.descriptionIds[MorphVoiceCards.selectionIndices.get(i)]));
						MorphVoiceCards.labels.add(MorphVoiceCards.labelNames[MorphVoiceCards.selectionIndices.get(i)]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Only records the level in ConsoleState. Nothing is sent to the device here.
	 */
	public static void setLevel(Context context, int val)
	{
		ConsoleState.megaphoneProfile = val;
	}
	
	public static void setPreset(Context context, String value, int def)
	{
		try
		{
			// Null and "off" both apply megaphoneOff; any string other than "off" or "on" applies
			// nothing.
			if(value == null)
				MegaphoneEffects.applyMegaphone(context, MegaphoneEffects.megaphoneOff);
			else if(value.equalsIgnoreCase("off"))
				MegaphoneEffects.applyMegaphone(context, MegaphoneEffects.megaphoneOff);
			else if(value.equalsIgnoreCase("on"))
			{
				// def is written into the shared megaphoneOn object before it is applied, so that
				// mode stays set on the object after this call returns.
				MegaphoneEffects.megaphoneOn.mode = def;
				MegaphoneEffects.applyMegaphone(context, MegaphoneEffects.megaphoneOn);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int getLevel(Context context)
	{
		// Returns the value held in ConsoleState.megaphoneProfile, which setLevel writes;
		// findIndex uses it as the lookup key.
		return ConsoleState.megaphoneProfile;
	}
}
