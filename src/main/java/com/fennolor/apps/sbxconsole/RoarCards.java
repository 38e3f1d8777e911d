/*
 * Presents the Roar off/on cards and keeps the Roar setting as a boolean. refresh copies the
 * two-entry private arrays into seven parallel public lists. findIndex turns the boolean into "on"
 * or "off" and finds the matching card. setEnabled only records a new boolean, and applyState is
 * the call that sends the setting through DeviceControl.setButton.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

/**
 * Roar on/off cards. Unlike most card sets, the selection comes from ConsoleState.sbxButtonState, not
 * AppPreferences.
 */
public class RoarCards {
	
	/**
	 * Index 0 of every private array is the off card and index 1 is the on card, matching keys.
	 */
	private static final int[] thumbIds = {
		R.drawable.zii_sbxc_thumb_roar_off,
		R.drawable.zii_sbxc_thumb_roar_on
	};

	private static final int[] smallThumbIds = {
		R.drawable.zii_sbxc_thumb_roar_off_small,
		R.drawable.zii_sbxc_thumb_roar_on_small
	};
	
	private static final int[] titleIds = {
		R.string.disabled,
		R.string.active
	};
	
	private static final String[] keys = {
		"off", 
		"on"
	};
	
	private static final int[] colorValues = {
		0xffc0cce0, 
		0xffff8000
	};
	
	private static final int[] descriptionIds = {
		R.string.roar_off_description, 
		R.string.roar_on_description
	};
	
	private static final String[] labelNames = {
		"Disabled", 
		"Active"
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
		synchronized (RoarCards.values) {
			return RoarCards.values.size();
		}
	}

	public static int findIndex(Context context, int defaultIndex)
	{
		boolean empty;
		synchronized (RoarCards.values) {
			empty = RoarCards.values.isEmpty();
		}
		if(empty)
			RoarCards.refresh(context);

		// getStateKey yields only "on" or "off", and both are in keys, so once refresh has filled
		// values the loop returns 0 for false and 1 for true.
		String selected = RoarCards.getStateKey(context);
		synchronized (RoarCards.values) {
			for (int i = 0; i < RoarCards.values.size(); i++) {
				try {
					if (RoarCards.values.get(i).equalsIgnoreCase(selected)) {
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
			// Locks titles then values; other code that takes both locks should keep this order.
			synchronized (RoarCards.titles) {
				synchronized (RoarCards.values) {
					RoarCards.thumbs.clear();
					RoarCards.smallThumbs.clear();
					RoarCards.titles.clear();
					RoarCards.values.clear();
					RoarCards.colors.clear();
					RoarCards.descriptions.clear();
					RoarCards.labels.clear();
					// A failed lookup is printed and the loop goes on to the next card.
					for (int i = 0; i < RoarCards.keys.length; i++) {
						try {
							RoarCards.thumbs.add(RoarCards.thumbIds[i]);
							RoarCards.smallThumbs.add(RoarCards.smallThumbIds[i]);
							RoarCards.titles.add(context.getResources().getString(RoarCards.titleIds[i]));
							RoarCards.values.add(RoarCards.keys[i]);
							RoarCards.colors.add(RoarCards.colorValues[i]);
							RoarCards.descriptions.add(context.getResources().getString(RoarCards.descriptionIds[i]));
							RoarCards.labels.add(RoarCards.labelNames[i]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
	}
	
	public static void setEnabled(Context context, String value)
	{
		try
		{
			// Null and "off" clear the flag, "on" sets it, and any other string leaves it
			// unchanged.
			if(value == null)
			{
				ConsoleState.sbxButtonState = false;
			}
			else if(value.equalsIgnoreCase("off"))
			{
				ConsoleState.sbxButtonState = false;
			}
			else if(value.equalsIgnoreCase("on"))
			{
				ConsoleState.sbxButtonState = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static String getStateKey(Context context)
	{
		// Produces the same strings as keys, so the result can be passed straight to applyState or
		// compared in findIndex.
		return ConsoleState.sbxButtonState ? "on" : "off";
	}
	
	public static void applyState(Context context, String value)
	{
		try
		{
			// Mirrors the mapping in setEnabled: null and "off" send false, "on" sends true, and
			// any other string sends nothing.
			if(value == null)
				DeviceControl.setButton(19, false);
			else if(value.equalsIgnoreCase("off"))
				DeviceControl.setButton(19, false);
			else if(value.equalsIgnoreCase("on"))
				DeviceControl.setButton(19, true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
