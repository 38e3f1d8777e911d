/*
 * Builds the two focus-mode cards, "off" and "on", from fixed tables and ties their states to the
 * shared ConsoleState.voiceFocusState flag. loadCards fills seven parallel public lists under
 * locks on titles, then states. findStateIndex fills them when they are empty and returns the
 * position whose state equals the "on" or "off" that getState derives from the flag.
 * applyOmniFocusState sets the flag from a state string, and applyFocusFlag passes the same
 * meaning to DeviceControl instead.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class OmniFocusCards
{
	/**
	 * These are index-aligned tables: position 0 is the "off" card and position 1 the "on" card.
	 * loadCards takes the count from stateValues, so each table needs at least that many entries.
	 */
	private static final int[] thumbResIds;
	private static final int[] smallThumbResIds;
	private static final int[] titleResIds;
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
		thumbResIds = new int[] { R.drawable.zii_sbxc_thumb_vf_a, R.drawable.zii_sbxc_thumb_vf_b };
		smallThumbResIds = new int[] { R.drawable.zii_sbxc_thumb_vf_a_small, R.drawable.zii_sbxc_thumb_vf_b_small };
		titleResIds = new int[] { R.string.omni_direction, R.string.focus };
		stateValues = new String[] { "off", "on" };
		colorValues = new int[] { -11312130, -14816842 };
		descriptionResIds = new int[] { R.string.omni_direction_description, R.string.focus_description };
		labelValues = new String[] { "360\u00b0", "Private" };
		OmniFocusCards.thumbIds = new ArrayList();
		OmniFocusCards.smallThumbIds = new ArrayList();
		OmniFocusCards.titles = new ArrayList();
		OmniFocusCards.states = new ArrayList();
		OmniFocusCards.colors = new ArrayList();
		OmniFocusCards.descriptions = new ArrayList();
		OmniFocusCards.labels = new ArrayList();
	}
	
	public static int getCount()
	{
		synchronized (OmniFocusCards.states)
		{
			return OmniFocusCards.states.size();
		}
	}
	
	// Returns the index of the current state, or defaultIndex if it is not found.
	public static int findStateIndex(final Context context, final int defaultIndex)
	{
		boolean empty;
		synchronized (OmniFocusCards.states)
		{
			empty = OmniFocusCards.states.isEmpty();
		}
		if (empty)
		{
			// loadCards runs after the states lock is released because it takes titles before
			// states, and taking them in the reverse order here could deadlock with another
			// loader.
			loadCards(context);
		}
		// With voiceFocusState true, getState returns "on" and the search below returns 1.
		final String state = getState(context);
		synchronized (OmniFocusCards.states)
		{
			for (int i = 0; i < OmniFocusCards.states.size(); ++i)
			{
				try
				{
					// The state comes from ConsoleState.voiceFocusState as "on" or "off" and is
					// matched case-insensitively.
					if (OmniFocusCards.states.get(i).equalsIgnoreCase(state))
					{
						return i;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Reached when no loaded card has the current state, for example if loading added no
			// cards.
			return defaultIndex;
		}
	}
	
	public static void loadCards(final Context context)
	{
		synchronized (OmniFocusCards.titles)
		{
			synchronized (OmniFocusCards.states)
			{
				// All seven lists are cleared before refilling so repeated loads do not accumulate
				// entries.
				OmniFocusCards.thumbIds.clear();
				OmniFocusCards.smallThumbIds.clear();
				OmniFocusCards.titles.clear();
				OmniFocusCards.states.clear();
				OmniFocusCards.colors.clear();
				OmniFocusCards.descriptions.clear();
				OmniFocusCards.labels.clear();
				for (int i = 0; i < OmniFocusCards.stateValues.length; ++i)
				{
					try
					{
						// Each list gets one entry per table row in the same order, so position i
						// in any list describes the same card.
						OmniFocusCards.thumbIds.add(OmniFocusCards.thumbResIds[i]);
						OmniFocusCards.smallThumbIds.add(OmniFocusCards.smallThumbResIds[i]);
						OmniFocusCards.titles.add(context.getResources().getString(OmniFocusCards.titleResIds[i]));
						OmniFocusCards.states.add(OmniFocusCards.stateValues[i]);
						OmniFocusCards.colors.add(OmniFocusCards.colorValues[i]);
						OmniFocusCards.descriptions.add(context.getResources().getString(OmniFocusCards.descriptionResIds[i]));
						OmniFocusCards.labels.add(OmniFocusCards.labelValues[i]);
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
	
	public static void applyOmniFocusState(final Context context, final String s)
	{
		try
		{
			// null is treated as "off". Any other unrecognised string leaves voiceFocusState
			// unchanged.
			if (s == null)
			{
				ConsoleState.voiceFocusState = false;
			}
			else if (s.equalsIgnoreCase("off"))
			{
				ConsoleState.voiceFocusState = false;
			}
			else if (s.equalsIgnoreCase("on"))
			{
				ConsoleState.voiceFocusState = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static String getState(final Context context)
	{
		String s;
		// getState needs no Context and never returns null: false maps to "off" and true to "on".
		if (ConsoleState.voiceFocusState)
		{
			s = "on";
		}
		else
		{
			s = "off";
		}
		return s;
	}
	
	/**
	 * Uses the same mapping as applyOmniFocusState but writes through DeviceControl. getState
	 * reads it back once the speaker reports its button state.
	 */
	public static void applyFocusFlag(final Context context, final String s)
	{
		try
		{
			// Strings other than null, "off" or "on" make no DeviceControl call.
			if (s == null)
			{
				DeviceControl.setFocusEnabled(false);
			}
			else if (s.equalsIgnoreCase("off"))
			{
				DeviceControl.setFocusEnabled(false);
			}
			else if (s.equalsIgnoreCase("on"))
			{
				DeviceControl.setFocusEnabled(true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
