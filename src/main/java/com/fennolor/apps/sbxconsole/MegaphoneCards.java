/*
 * Holds a single-entry card list for the megaphone menu and maps the saved megaphone choice to a
 * position in it. refresh fills the parallel titles, values and labels lists from the private
 * arrays. findIndex fills them on first use, then matches the value read through AppPreferences
 * against the keys.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class MegaphoneCards {
	
	
	/**
	 * Index i of titleIds, keys and labelNames describes the same card.
	 */
	private static final int[] titleIds = {
		R.string.megaphone_fx
	};
	
	private static final String[] keys = {
		"card_MegaphoneVoiceEffectCards"
	};
	
	private static final String[] labelNames = {
		"Megaphone Morph"
	};

	public static ArrayList<String> titles = new ArrayList<String>();
	public static ArrayList<String> values = new ArrayList<String>();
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
		synchronized (MegaphoneCards.values) {
			empty = MegaphoneCards.values.isEmpty();
		}
		if(empty)
			MegaphoneCards.refresh(context);

		String selected = MegaphoneCards.getSelected(context);
		synchronized (MegaphoneCards.values) {
			for (int i = 0; i < values.size(); i++) {
				try {
					// A null selection never matches, so when nothing is saved the method returns
					// defaultIndex.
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
			synchronized (MegaphoneCards.titles) {
				synchronized (MegaphoneCards.values) {
					MegaphoneCards.titles.clear();
					MegaphoneCards.values.clear();
					MegaphoneCards.labels.clear();
					for (int i = 0; i < MegaphoneCards.keys.length; i++) {
						try {
							MegaphoneCards.titles.add(context.getResources().getString(MegaphoneCards.titleIds[i]));
							MegaphoneCards.values.add(MegaphoneCards.keys[i]);
							MegaphoneCards.labels.add(MegaphoneCards.labelNames[i]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
	}	
	
	public static void setSelected(Context context, String value)
	{
		AppPreferences.saveMegaphone(context, value);
	}
	
	public static boolean isCard(int index)
	{
		try
		{
			synchronized (MegaphoneCards.values) {
				// Each key here starts with "card_", so an in-range index gives true; an
				// out-of-range index throws, is caught and gives false.
				if(MegaphoneCards.values.get(index).startsWith("card_"))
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
		return AppPreferences.getMegaphone(context);
	}
}
