/*
 * Per-row view cache for the settings drawer; getView compares position and layoutId to decide
 * whether a recycled row can be reused.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches a row's views; -1 never matches a real position or layout, and absent views stay null.
 */
class SpeakerSettingsDrawerItemHolder
{
	final SpeakerSettingsDrawerListAdapter adapter;
	int position;
	/**
	 * The layout resource the row was inflated from.
	 */
	int layoutId;
	ImageView iconView;
	ImageView downloadView;
	TextView textView;
	TextView numberView;
	CompoundButton switchView;
	
	SpeakerSettingsDrawerItemHolder(SpeakerSettingsDrawerListAdapter adapter)
	{
		this.adapter=adapter;
		position=-1;
		layoutId=-1;
		iconView=null;
		downloadView=null;
		textView=null;
		numberView=null;
		switchView=null;
	}
}
