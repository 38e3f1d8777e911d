/*
 * Keeps three index-aligned lists for the Crystal Voice cards (localized title, card key, fixed
 * subtitle) and maps the saved Crystal Voice preference to a card position. loadCards rebuilds the
 * lists from the static tables. findStateIndex fills them when they are empty, then matches the
 * preference read by getState against the keys. applyCrystalVoiceState stores a new preference.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class CrystalVoiceCards
{
	/**
	 * Entry i of each table describes the same card, and loadCards takes the card count from
	 * cardKeys.
	 */
	private static final int[] titleResIds;
	private static final String[] cardKeys;
	private static final String[] fallbackTitles;
	public static ArrayList<String> titles;
	public static ArrayList<String> cardKeyList;
	public static ArrayList<String> subtitles;
	
	static
	{
		titleResIds = new int[] { R.string.mic_beam, R.string.voice_fx };
		cardKeys = new String[] { "card_CrystalVoiceMicBeamCards", "card_CrystalVoiceVoiceEffectCards" };
		fallbackTitles = new String[] { "Mic Beam", "Voice Morph" };
		CrystalVoiceCards.titles = new ArrayList();
		CrystalVoiceCards.cardKeyList = new ArrayList();
		CrystalVoiceCards.subtitles = new ArrayList();
	}
	
	public static int getCount()
	{
		synchronized (CrystalVoiceCards.cardKeyList)
		{
			return CrystalVoiceCards.cardKeyList.size();
		}
	}
	
	// Returns the index of the current state, or defaultIndex if it is not found.
	public static int findStateIndex(final Context context, final int defaultIndex)
	{
		boolean empty;
		synchronized (CrystalVoiceCards.cardKeyList)
		{
			empty = CrystalVoiceCards.cardKeyList.isEmpty();
		}
		if (empty)
		{
			loadCards(context);
		}
		final String state = getState(context);
		synchronized (CrystalVoiceCards.cardKeyList)
		{
			for (int i = 0; i < CrystalVoiceCards.cardKeyList.size(); ++i)
			{
				try
				{
					// Matching ignores case, so a saved "CARD_CrystalVoiceMicBeamCards" returns 0.
					// A null preference matches nothing and yields defaultIndex.
					if (CrystalVoiceCards.cardKeyList.get(i).equalsIgnoreCase(state))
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
		synchronized (CrystalVoiceCards.titles)
		{
			synchronized (CrystalVoiceCards.cardKeyList)
			{
				// Clearing first keeps repeated loads from appending duplicate cards.
				CrystalVoiceCards.titles.clear();
				CrystalVoiceCards.cardKeyList.clear();
				CrystalVoiceCards.subtitles.clear();
				for (int i = 0; i < CrystalVoiceCards.cardKeys.length; ++i)
				{
					try
					{
						// The title lookup is the first add, so if it throws, nothing for that
						// card is added and the lists keep equal lengths.
						CrystalVoiceCards.titles.add(context.getResources().getString(CrystalVoiceCards.titleResIds[i]));
						CrystalVoiceCards.cardKeyList.add(CrystalVoiceCards.cardKeys[i]);
						CrystalVoiceCards.subtitles.add(CrystalVoiceCards.fallbackTitles[i]);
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
	
	public static void applyCrystalVoiceState(final Context context, final String crystalVoice)
	{
		AppPreferences.saveCrystalVoice(context, crystalVoice);
	}
	
	public static boolean isCardAt(final int n)
	{
		boolean b = false;
		try
		{
			synchronized (CrystalVoiceCards.cardKeyList)
			{
				// An out-of-range index throws inside the try and yields false, as does a key
				// without the "card_" prefix.
				if (CrystalVoiceCards.cardKeyList.get(n).startsWith("card_"))
				{
					b = true;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return b;
	}
	
	public static String getState(final Context context)
	{
		return AppPreferences.getCrystalVoice(context);
	}
}
