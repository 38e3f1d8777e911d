/*
 * Builds a three-entry menu of speaker entries and maps the saved speaker choice to a position in
 * it. refresh fills the parallel titles, values and labels lists from the private arrays.
 * findIndex fills them on first use, then matches the value read through AppPreferences against
 * the keys.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class SpeakerCards {
	
	
	/**
	 * Index i of titleIds, keys and labelNames describes the same card.
	 */
	private static final int[] titleIds = {
		R.string.sound_mode,
		R.string.roar,
		R.string.smart_volume
	};

	private static final String[] keys = {
		"card_SpeakerSoundModeCards",
		"card_SpeakerRoarCards",
		"card_SpeakerSmartVolumeCards"
	};
	
	private static final String[] labelNames = {
		"Sound Experience",
		"Roar",
		"Smart Volume"
	};

	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> values = new ArrayList<String>();
	public static ArrayList<String> labels = new ArrayList<String>();
	public static boolean enabled = false;
	
	public static int getCount()
	{
		synchronized (SpeakerCards.values) {
			return SpeakerCards.values.size();
		}
	}

	public static int findIndex(Context context, int defaultIndex)
	{
		boolean empty;
		synchronized (values) {
			empty = values.isEmpty();
		}
		if(empty)
			SpeakerCards.refresh(context);
		String selected = SpeakerCards.getSelected(context);
		synchronized (values) {
			for (int i = 0; i < values.size(); i++) {
				try {
					// The comparison ignores case; a null saved value never matches, so
					// defaultIndex is returned.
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
		// Locks titles then values; code that takes both locks should keep this order.
		synchronized (SpeakerCards.titles) {
			synchronized (SpeakerCards.values) {
				SpeakerCards.titles.clear();
				SpeakerCards.values.clear();
				SpeakerCards.labels.clear();
				for (int i = 0; i < SpeakerCards.keys.length; i++) {
					try {
						SpeakerCards.titles.add(context.getResources().getString(SpeakerCards.titleIds[i]));
						SpeakerCards.values.add(SpeakerCards.keys[i]);
						SpeakerCards.labels.add(SpeakerCards.labelNames[i]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}	
	
	public static void setSelected(Context context, String value)
	{
		AppPreferences.saveSpeaker(context, value); 
	}
	
	public static boolean isCard(int index)
	{
		try
		{
			synchronized (values) {
				// All three keys start with "card_", so an in-range index returns true; an
				// out-of-range index throws, is caught and returns false.
				if(SpeakerCards.values.get(index).startsWith("card_"))
					return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public static String getSelected(Context context)
	{
		return AppPreferences.getSpeaker(context);
	}
}
