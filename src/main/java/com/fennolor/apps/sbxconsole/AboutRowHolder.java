/*
 * Holds one drawer row's position, layout id and child views, kept as the row view's tag so
 * getView can reuse them.
 */
package com.fennolor.apps.sbxconsole;

import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

class AboutRowHolder {
	final AboutListAdapter adapter;
	int position;
	int layoutId;
	ImageView icon;
	ImageView downloadIcon;
	TextView text;
	TextView number;
	CompoundButton switchView;
	
	AboutRowHolder(AboutListAdapter listAdapter) {
		adapter = listAdapter;
		// -1 matches no real row until getView assigns it.
		position = -1;
		layoutId = -1;
		icon = null;
		downloadIcon = null;
		text = null;
		number = null;
		switchView = null;
	}
}
