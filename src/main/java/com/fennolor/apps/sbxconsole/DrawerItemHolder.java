/*
 * Caches the child views of one drawer row, together with the position and layout resource it was
 * inflated for. The value -1 marks both as unset, so no reuse check can match a fresh holder.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

class DrawerItemHolder 
{	
	final DrawerListAdapter adapter;
	int position;
	int layoutId;
	
	ImageView icon;
	ImageView download;
	TextView text;
	TextView number;	
	CompoundButton toggle;
	
	DrawerItemHolder(DrawerListAdapter adapter)
	{
		this.adapter = adapter;				
		
		this.position = -1;
		this.layoutId = -1;	
		
		this.icon = null;
		this.download = null;
		this.text = null;
		this.number = null;
		this.toggle = null;
	}
}
