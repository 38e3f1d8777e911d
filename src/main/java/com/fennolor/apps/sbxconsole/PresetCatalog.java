/*
 * Builds the list of selectable sound presets and ties each preset key to an EffectPreset object
 * held by EffectsManager. loadPresets fills eight public lists with six built-in entries from
 * fixed arrays and resources, plus up to three user entries whose stored presets carry the
 * expected names. getPresetCount and findPresetIndex read those lists under the keyList lock. The
 * selected key is saved and read through AppPreferences, and applyPreset or getEffectByName turn a
 * key into an effect. copyEffect copies a preset's fields, and isSameEffect compares all of them
 * except name.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

public class PresetCatalog
{
	/**
	 * Built-in tables are read together by index in loadPresets, so every array must have
	 * presetKeys.length entries in the same order.
	 */
	private static final int[] thumbResIds = new int[]
	{
		R.drawable.zii_sbxc_thumb_blasterx,
		R.drawable.zii_sbxc_thumb_live_concert,
		R.drawable.zii_sbxc_thumb_audiophile,
		R.drawable.zii_sbxc_thumb_game_on,
		R.drawable.zii_sbxc_thumb_beat,
		R.drawable.zii_sbxc_thumb_movie_dialog
	};
	
	private static final int[] smallThumbResIds = new int[]
	{
		R.drawable.zii_sbxc_thumb_blasterx_small,
		R.drawable.zii_sbxc_thumb_live_concert_small,
		R.drawable.zii_sbxc_thumb_audiophile_small,
		R.drawable.zii_sbxc_thumb_game_on_small,
		R.drawable.zii_sbxc_thumb_beat_small,
		R.drawable.zii_sbxc_thumb_movie_dialog_small
	};
	
	private static final int[] titleResIds = new int[]
	{
		R.string.sbx_default,
		R.string.live_concert,
		R.string.audiophile,
		R.string.game_on,
		R.string.sonic_bass,
		R.string.movie_dialogplus
	};
	
	/**
	 * These keys are what preferences store, and findPresetIndex, getEffectByName and applyPreset
	 * match them ignoring case.
	 */
	private static final String[] presetKeys = new String[]
	{
		"BlasterX",
		"LiveConcert",
		"AudiophileBliss",
		"GameOn",
		"SonicBass",
		"Cinemania"
	};
	
	private static final int[] presetColors = new int[]
	{
		0xFFDD0500,
		0xFF5000FF,
		0xFF18FFFF,
		0xFFFFFF00,
		0xFFA804FB,
		0xFF66FF00
	};
	
	private static final int[] categoryResIds = new int[]
	{
		R.string.music,
		R.string.music,
		R.string.music,
		R.string.gaming,
		R.string.music,
		R.string.movie
	};
	
	private static final int[] descriptionResIds = new int[]
	{
		R.string.sbx_default_description,
		R.string.live_concert_description,
		R.string.audiophile_description,
		R.string.game_on_description,
		R.string.sonic_bass_description,
		R.string.movie_dialogplus_description
	};
	
	private static final String[] presetDisplayNames = new String[]
	{
		"BlasterX",
		"Live Concert",
		"Audiophile Bliss",
		"Game On",
		"Sonic Bass",
		"Cinemania"
	};
	
	/**
	 * loadPresets appends to all eight lists together, one entry per preset. Built-ins come first,
	 * then PersonalSound, MyButton0 and MyButton1, each only if stored, so a user entry's index
	 * shifts when an earlier one is absent. Example: with all built-ins loaded and only MyButton1
	 * stored, MyButton1 sits at index 6.
	 */
	public static ArrayList<Integer> thumbList = new ArrayList<Integer>();
	public static ArrayList<Integer> smallThumbList = new ArrayList<Integer>();
	public static ArrayList<String> titleList = new ArrayList<String>();
	public static ArrayList<String> keyList = new ArrayList<String>();
	public static ArrayList<Integer> colorList = new ArrayList<Integer>();
	public static ArrayList<String> categoryList = new ArrayList<String>();
	public static ArrayList<String> descriptionList = new ArrayList<String>();
	public static ArrayList<String> displayNameList = new ArrayList<String>();
	
	
	public static boolean customFlagOne = false;
	public static boolean proStudioShown = false;
	public static boolean customFlagThree = false;
	
	public static EffectPreset currentEffect = null;
	public static EffectPreset pendingEffect = null;
	public static EffectPreset defaultEffect = null;
	
	/**
	 * Reads the size under the keyList lock, which loadPresets holds across its whole clear and
	 * refill, so the count never reflects a rebuild in progress.
	 */
	public static int getPresetCount()
	{
		int presetCount = 0;
		
		synchronized (PresetCatalog.keyList)
		{
			presetCount = PresetCatalog.keyList.size();
		}
		
		return presetCount;
	}
	
	/**
	 * Returns the list position of the saved preset key, matched ignoring case, or the given index
	 * when nothing matches, such as a null saved name or an entry that was not loaded. Example:
	 * saved "gameon" gives 3, while saved "MyButton0" with no stored button preset returns index
	 * unchanged.
	 */
	public static int findPresetIndex(Context context, int index) 
	{
    	int pos = index,
    	synchronized_keyList_size = 0;
    	
    	// The lock is released before loading, because loadPresets takes titleList before keyList;
    	// holding keyList here while waiting for titleList would take the locks in the opposite
    	// order.
    	synchronized(PresetCatalog.keyList)
    	{
    		synchronized_keyList_size = PresetCatalog.keyList.size();
    	}
    	
    	//
    	// Will load this if it was not loaded already
    	//
    	if(synchronized_keyList_size == 0)
    	{
    		PresetCatalog.loadPresets(context);
    	}
    	
    	
    	String state = PresetCatalog.getSelectedPresetName(context);
    	
    	// The scan holds keyList so that a concurrent loadPresets cannot clear the list between
    	// the size check and get.
    	synchronized(PresetCatalog.keyList)
    	{
    		for(int i = 0; i < PresetCatalog.keyList.size(); i++) 
    		{
    			try
    			{
        			String preset = PresetCatalog.keyList.get(i);
        			if( preset.equalsIgnoreCase(state))
        			{
        				pos = i;
        				break;
        			}
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
    	return pos;
	}

	/**
	 * Builds a new EffectPreset field by field while holding the source's lock. The two EQ arrays
	 * are cloned, so edits to the copy's arrays leave the source alone; every other field is
	 * assigned directly, so any object it refers to is shared. A null from throws
	 * NullPointerException at the synchronized statement.
	 */
	public static EffectPreset copyEffect(EffectPreset from) 
	{
		EffectPreset to = new EffectPreset(); 
		if( to != null )
		{
			synchronized(from)
			{
				to.name = from.name;
				to.surroundEnabled = from.surroundEnabled;
				to.surroundLevel = from.surroundLevel;
				to.surroundIndex = from.surroundIndex;
				to.crystalizerEnabled = from.crystalizerEnabled;
				to.crystalizerLevel = from.crystalizerLevel;
				to.dialogPlusEnabled = from.dialogPlusEnabled;
				to.dialogPlusLevel = from.dialogPlusLevel;
				to.hdsXBassEnabled = from.hdsXBassEnabled;
				to.hdsXBass = from.hdsXBass;
				to.hdsLevelNumber = from.hdsLevelNumber;
				to.hdsXOverFreq = from.hdsXOverFreq;
				to.blasterXFactor = from.blasterXFactor;
				to.hdsUserEqEnabled = from.hdsUserEqEnabled;
				to.hdsUserEqBandGain = from.hdsUserEqBandGain;
				to.eqBandGains = from.eqBandGains.clone();
				to.eqGains = from.eqGains.clone();
				to.eqName = from.eqName;
				to.bassPercent = from.bassPercent;
				to.treblePercent = from.treblePercent;
				to.bassGain = from.bassGain;
				to.trebleGain = from.trebleGain;
			}
		}
		return to;
	}

    /**
     * Maps a key, ignoring case, to the preset object held by EffectsManager, returning that
     * object itself rather than a copy. Null, an unknown key, or an exception during lookup (such
     * as from customPresets.get(0)) leaves the result at blasterXPreset. "custom" is accepted here
     * although loadPresets never lists that key.
     */
    public static EffectPreset getEffectByName(String name) 
    {
		EffectPreset effect = EffectsManager.blasterXPreset;
		
		try
		{
			if(name == null)
			{
				effect = EffectsManager.blasterXPreset;	
			}
			else if(name.equalsIgnoreCase("BlasterX"))
			{
				effect = EffectsManager.blasterXPreset;				
			}
			else if(name.equalsIgnoreCase("LiveConcert"))
			{
				effect = EffectsManager.liveConcertPreset;				
			}
			else if(name.equalsIgnoreCase("AudiophileBliss"))
			{
				effect = EffectsManager.audiophilePreset;
			}
			else if(name.equalsIgnoreCase("GameOn"))
			{
				effect = EffectsManager.gameOnPreset;				
			}
			else if(name.equalsIgnoreCase("SonicBass"))
			{
				effect = EffectsManager.sonicBassPreset;				
			}
			else if(name.equalsIgnoreCase("Cinemania"))
			{
				effect = EffectsManager.cinemaniaPreset;				
			}
			else if(name.equalsIgnoreCase("custom"))
			{
				effect = EffectsManager.customPresets.get(0);				
			}
			else if(name.equalsIgnoreCase("PersonalSound"))
			{
				effect = EffectsManager.activePreset;				
			}
			else if(name.equalsIgnoreCase("MyButton0"))
			{
				effect = EffectsManager.slotZeroPreset;				
			}
			else if(name.equalsIgnoreCase("MyButton1"))
			{
				effect = EffectsManager.slotOnePreset;				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return effect;		
	}

	/**
	 * Rebuilds all eight lists from scratch, holding titleList and then keyList for the whole run.
	 */
	public static void loadPresets(Context context) 
	{
		//
		// Synchronized so that two callers won't update the lists at the same time.
		//
		synchronized(PresetCatalog.titleList)
	    {
	    	//
	    	// Wrapped again because the key list is also locked
	    	// in other places.
	    	//
	    	synchronized(PresetCatalog.keyList)
	    	{
	    		// Every list is cleared before refilling, so repeated loads do not add duplicates.
	    		PresetCatalog.thumbList.clear();
	    		PresetCatalog.smallThumbList.clear();
	    		PresetCatalog.titleList.clear();
	    		PresetCatalog.keyList.clear();
	    		PresetCatalog.colorList.clear();
	    		PresetCatalog.categoryList.clear();
	    		PresetCatalog.descriptionList.clear();
	    		PresetCatalog.displayNameList.clear();
	    		
	    		// A failing resource lookup is printed, and the loop continues with the next
	    		// preset.
	    		for( int i = 0; i < PresetCatalog.presetKeys.length; i++ )
	    		{
	        		try
	        		{
		    			//
		    			// Load default presets first.
		    			//
	            		PresetCatalog.thumbList.add(PresetCatalog.thumbResIds[i]);
	            		PresetCatalog.smallThumbList.add(PresetCatalog.smallThumbResIds[i]);
	            		PresetCatalog.titleList.add(context.getResources().getString(PresetCatalog.titleResIds[i]));
	            		PresetCatalog.keyList.add(PresetCatalog.presetKeys[i]);
	            		PresetCatalog.colorList.add(PresetCatalog.presetColors[i]);
	            		PresetCatalog.categoryList.add(context.getResources().getString(PresetCatalog.categoryResIds[i]));
	            		PresetCatalog.descriptionList.add(context.getResources().getString(PresetCatalog.descriptionResIds[i]));
	            		PresetCatalog.displayNameList.add(PresetCatalog.presetDisplayNames[i]);
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	    		}
	    		
	    		//
	    		// Load custom preset one if its name is PersonalSound
	    		//
	    		try
	    		{
	                // PersonalSound is listed only if custom slot 0 loads with a name equal to it,
	                // ignoring case. A null result or null name adds nothing, and an exception is
	                // printed without stopping the button checks below.
	                EffectPreset customPresetOne = AppPreferences.loadCustomPreset(context, 0);
	                if(customPresetOne != null)
	                {
		            	if(customPresetOne.name != null)
		        		{
		            		if(customPresetOne.name.equalsIgnoreCase("PersonalSound"))
		            		{
			            		PresetCatalog.thumbList.add(R.drawable.zii_sbxc_thumb_custom);
			            		PresetCatalog.smallThumbList.add(R.drawable.zii_sbxc_thumb_custom_small);
			            		PresetCatalog.titleList.add(context.getResources().getString(R.string.personal_sound));
			            		PresetCatalog.keyList.add("PersonalSound");
			            		PresetCatalog.colorList.add(0xFFFB1FA7);
			            		PresetCatalog.categoryList.add(context.getResources().getString(R.string.custom));
			            		PresetCatalog.descriptionList.add(context.getResources().getString(R.string.personal_sound_description));
			            		PresetCatalog.displayNameList.add("Personal Sound");
		            		}
		        		}
	                }
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		//
	    		// Load my button preset if its name is MyButton0
	    		//
	    		try
	    		{
	                // Button slots 0 and 1 follow the same rule with keys MyButton0 and MyButton1,
	                // but use fixed English text "My Button 1" and "My Button 2" instead of string
	                // resources.
	                EffectPreset customPresetOne = AppPreferences.loadMyButtonPreset(context, 0);
	                if(customPresetOne != null)
	                {
		            	if(customPresetOne.name != null)
		        		{
		            		if(customPresetOne.name.equalsIgnoreCase("MyButton0"))
		            		{
			            		PresetCatalog.thumbList.add(R.drawable.zii_sbxc_thumb_custom);
			            		PresetCatalog.smallThumbList.add(R.drawable.zii_sbxc_thumb_custom_small);
			            		PresetCatalog.titleList.add("My Button 1");
			            		PresetCatalog.keyList.add("MyButton0");
			            		PresetCatalog.colorList.add(0xFFFB1FA7);
			            		PresetCatalog.categoryList.add("My Button 1");
			            		PresetCatalog.descriptionList.add("My Button 1");
			            		PresetCatalog.displayNameList.add("My Button 1");
		            		}
		        		}
	                }
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		//
	    		// Load my button preset if its name is MyButton1
	    		//
	    		try
	    		{
	                EffectPreset customPresetOne = AppPreferences.loadMyButtonPreset(context, 1);
	                if(customPresetOne != null)
	                {
		            	if(customPresetOne.name != null)
		        		{
		            		if(customPresetOne.name.equalsIgnoreCase("MyButton1"))
		            		{
			            		PresetCatalog.thumbList.add(R.drawable.zii_sbxc_thumb_custom);
			            		PresetCatalog.smallThumbList.add(R.drawable.zii_sbxc_thumb_custom_small);
			            		PresetCatalog.titleList.add("My Button 2");
			            		PresetCatalog.keyList.add("MyButton1");
			            		PresetCatalog.colorList.add(0xFFFB1FA7);
			            		PresetCatalog.categoryList.add("My Button 2");
			            		PresetCatalog.descriptionList.add("My Button 2");
			            		PresetCatalog.displayNameList.add("My Button 2");
		            		}
		        		}
	                }
	    		}
	    		catch(Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    	}
	    }
    }
    
	/**
	 * Stores the key through AppPreferences as the speaker sound mode, which getSelectedPresetName
	 * reads back.
	 */
	public static void saveSelectedPreset(Context context, String presetName) 
	{
		AppPreferences.saveSpeakerSoundMode(context, presetName);
	}

	/**
	 * Compares every setting that copyEffect copies except name. Two presets with different names
	 * but equal settings therefore count as the same. eqPresetName is compared ignoring case. A
	 * null a, null b or null a.eqName returns false through the catch.
	 */
	public static boolean isSameEffect(EffectPreset a, EffectPreset b) 
	{
		boolean same = false;
		
		try
		{
			// Arrays.equals compares the EQ arrays element by element, so a preset and its
			// copyEffect clone compare equal even though their arrays are separate objects.
			same = (a.surroundEnabled==b.surroundEnabled&&
					a.surroundLevel==b.surroundLevel&&
					a.crystalizerEnabled==b.crystalizerEnabled&&
					a.crystalizerLevel==b.crystalizerLevel&&
					a.dialogPlusEnabled==b.dialogPlusEnabled&&
					a.dialogPlusLevel==b.dialogPlusLevel&&
					a.hdsXBassEnabled==b.hdsXBassEnabled&&
					a.hdsXBass==b.hdsXBass&&
					a.hdsLevelNumber==b.hdsLevelNumber&&
					a.hdsXOverFreq==b.hdsXOverFreq&&
					a.blasterXFactor==b.blasterXFactor&&
					a.hdsUserEqEnabled==b.hdsUserEqEnabled&&
					a.hdsUserEqBandGain==b.hdsUserEqBandGain&&
					Arrays.equals(a.eqBandGains, b.eqBandGains)&&
					Arrays.equals(a.eqGains, b.eqGains)&&
					a.eqName.equalsIgnoreCase(b.eqName)&&
					a.bassPercent==b.bassPercent&&
					a.treblePercent==b.treblePercent&&
					a.bassGain==b.bassGain&&
					a.trebleGain==b.trebleGain);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			same = false;
		}
	    return same;
	}

	/**
	 * Reads back the key written by saveSelectedPreset.
	 */
	public static String getSelectedPresetName(Context context) 
	{
		return AppPreferences.getSpeakerSoundMode(context);
	}	

	/**
	 * Passes the preset object for the key to EffectsManager.setEffect, using the same key table
	 * as getEffectByName. Null selects BlasterX, but an unknown key applies nothing, unlike
	 * getEffectByName, which falls back. Exceptions, including any thrown inside setEffect, are
	 * printed and swallowed.
	 */
	public static void applyPreset(Context context, String presetState)
	{
		try
		{
			if(presetState == null)
			{
				EffectsManager.setEffect(context, EffectsManager.blasterXPreset);
			}
    		else if(presetState.equalsIgnoreCase("BlasterX"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.blasterXPreset);
    		}
    		else if(presetState.equalsIgnoreCase("LiveConcert"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.liveConcertPreset);
    		}
    		else if(presetState.equalsIgnoreCase("AudiophileBliss"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.audiophilePreset);
    		}
    		else if(presetState.equalsIgnoreCase("GameOn"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.gameOnPreset);
    		}
    		else if(presetState.equalsIgnoreCase("SonicBass"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.sonicBassPreset);
    		}
    		else if(presetState.equalsIgnoreCase("Cinemania"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.cinemaniaPreset);
    		}
    		else if(presetState.equalsIgnoreCase("custom"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.customPresets.get(0));
    		}
    		else if(presetState.equalsIgnoreCase("PersonalSound"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.activePreset);
    		}
    		else if(presetState.equalsIgnoreCase("MyButton0"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.slotZeroPreset);
    		}
    		else if(presetState.equalsIgnoreCase("MyButton1"))
    		{
    			EffectsManager.setEffect(context, EffectsManager.slotOnePreset);
    		}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
