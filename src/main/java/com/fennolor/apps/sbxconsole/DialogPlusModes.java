/*
 * Keeps a table of dialog-enhancement modes as four public lists. The lists are filled from fixed
 * arrays and string resources, and a stored float level is mapped back to a list position.
 * findModeIndex fills the lists on demand through loadDialogModes when they are empty, then scans
 * modeValues for an exact match. loadDialogModes adds one entry to every list per mode, in
 * modeKeyNames order, so position i in each list describes the same mode.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;

import java.util.ArrayList;

public class DialogPlusModes 
{
	/**
	 * These four arrays are read together by index, and loadDialogModes loops over
	 * modeKeyNames.length, so all four must keep the same length and order.
	 */
	private static final int[] modeLabelResIds = new int[]
	{
		R.string.dialogplus_0,
		R.string.dialogplus_1,
		R.string.dialogplus_2
	};
	
	private static final String[] modeKeyNames = new String[]
	{
		"Normal",
		"Balanced",
		"DialogFocus"
	};
	
	private static final float[] modeFloatValues = new float[]
	{
		0f,
		.5f,
		1f
	};
	
	private static final String[] modeDisplayNameValues = new String[]
	{
		"Normal",
		"Balanced",
		"Dialog Focus"
	};

	/**
	 * The lists start empty and are rebuilt in place by each loadDialogModes call.
	 */
	public static ArrayList<String> modeLabels = new ArrayList<String>();
	public static ArrayList<String> modeKeys = new ArrayList<String>();
	public static ArrayList<Float> modeValues = new ArrayList<Float>();
	public static ArrayList<String> modeDisplayNames = new ArrayList<String>();
	
	/**
	 * Returns the index of the first mode whose value equals state under float ==, or 0 when none
	 * matches. Example: state .5f gives 1, and state .4f gives 0, the same result as Normal.
	 */
	public synchronized static int findModeIndex(Context context, float state) 
	{
    	int pos = 0;
    	
    	// Loads on first use, while the lists are still empty.
    	if(modeLabels.isEmpty())
    	{
    		loadDialogModes(context);
    	}
    	
    	if(modeValues.isEmpty())
    	{
    		loadDialogModes(context);
    	}
    	
    	synchronized(modeValues)
    	{
    		for(int i = 0; i < modeValues.size(); i++)
    		{
        		try
        		{
        			float preset = modeValues.get(i);
        			if( preset == state )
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
	 * Clears all four lists and refills them in modeKeyNames order. A failing resource lookup is
	 * printed, that mode is left out, and the loop goes on with the next one.
	 */
	public static void loadDialogModes(Context context) 
	{
		synchronized(modeLabels)
	    {
	    	synchronized(modeKeys)
	    	{
	    		modeLabels.clear();
	    		modeKeys.clear();
	    		modeValues.clear();
	    		modeDisplayNames.clear();
	    		
	    		for( int i = 0; i < DialogPlusModes.modeKeyNames.length; i++ )
	    		{
	        		try
	        		{
		    			//
		    			// Load default modes first
		    			//
	        			DialogPlusModes.modeLabels.add(context.getResources().getString(DialogPlusModes.modeLabelResIds[i]));
	        			DialogPlusModes.modeKeys.add(DialogPlusModes.modeKeyNames[i]);
	        			DialogPlusModes.modeValues.add(DialogPlusModes.modeFloatValues[i]);
	        			DialogPlusModes.modeDisplayNames.add(DialogPlusModes.modeDisplayNameValues[i]);
	        		}
	        		catch(Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	    		}
	    	}
	    }
    }
}
