/*
 * Feeds the navigation drawer list from string keys, taking the row count from
 * activity.drawerItemCount. The key prefix picks the row type: "header_" keys are section headers,
 * "a_" keys are companion app links, and any other key is a card item. Every row stays disabled
 * until activity.hasShownCards, and header rows stay disabled after that too. Binding the
 * "console" row also pushes the device name into the activity's title fields and refreshes the
 * action bar titles.
 */
package com.fennolor.apps.sbxconsole;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

class DrawerListAdapter extends BaseAdapter {
	final ConsoleActivity activity;
	private LayoutInflater inflater;

	DrawerListAdapter(ConsoleActivity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
	}
	
	/**
	 * A linear scan over the keys that returns the first matching index. It returns -1 when
	 * nothing matches or when a lookup throws, for example when id is not found among keys such as
	 * "about" or "walkthrough".
	 */
	public int indexOfItem(String id) {	
		try {
			for(int i = 0; i < this.getCount(); i++) {			
				if(this.getItemKey(i).equals(id))
					return i;
			}
		} catch (Exception eq) {
			eq.printStackTrace();
		}
		
		return -1;
	}
	
	public String getItemKey(int position) {		
		try {
			// The key array is chosen by length. If drawerItemCount equals fullDrawerItems.length
			// that array is used, and any other count reads pageIdsWithoutSpeaker.
			if(this.getCount() == ConsoleActivity.fullDrawerItems.length)
				return ConsoleActivity.fullDrawerItems[position];
			else
				return ConsoleActivity.pageIdsWithoutSpeaker[position];
		} catch (Exception eq) {
			eq.printStackTrace();			
		}
				
		// An index outside the chosen array throws, the exception is printed, and execution
		// reaches this fallback, which returns the first full key.
		return ConsoleActivity.fullDrawerItems[0];
	}

	@Override
	public int getCount() {		
		return activity.drawerItemCount;
	}	
	
	@Override
	public Object getItem(int position) {
		return getItemKey(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids are not stable if the key list changes.
		return position;
	}
	
	@Override
    public boolean isEnabled(int position) 
    {
		// A header row is never clickable, and no row is clickable before the cards have been
		// shown.
		if(!activity.hasShownCards || getItemKey(position).startsWith("header_")) 		
			return false;
		else 
				return true;	
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For an out-of-range position nothing is bound and convertView is returned as passed,
		// which may be null.
		if(position >= 0 && position < this.getCount()) {
			try {	
				DrawerItemHolder holder = null;
				
				//application header
				if(getItemKey(position).startsWith("header_")) {
					// A recycled view is reused only if its holder was built for this same
					// position and this layout. Any other case inflates a fresh row, so each
					// position in practice only reuses its own earlier view.
					if(convertView == null || 
					   convertView.getTag() == null ||
					   ((DrawerItemHolder)convertView.getTag()).position != position ||
					   ((DrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_app_header) {							
						convertView = inflater.inflate(R.layout.drawer_list_app_header, parent, false);

						holder = new DrawerItemHolder(this);
						holder.position = position;	
						holder.layoutId = R.layout.drawer_list_app_header;
						holder.icon = (ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
						holder.download = (ImageView)convertView.findViewById(R.id.drawerlist_item_download);
						holder.text = (TextView)convertView.findViewById(R.id.drawerlist_item_text);
						holder.number = (TextView)convertView.findViewById(R.id.drawerlist_item_number);
						holder.toggle = (CompoundButton)convertView.findViewById(R.id.drawerlist_item_switch);
						convertView.setTag(holder);
					} else {
						holder = (DrawerItemHolder)convertView.getTag();
					}
					
					if(holder != null) {
						// Only the companion-apps header sets its text here; any other header
						// keeps the text from its layout.
						if(getItemKey(position).equals("header_companion_apps")) {
							if(holder.text != null)
								holder.text.setText(R.string.companion_apps);
						}
					}
				}
				//application item
				else if(getItemKey(position).startsWith("a_")) {
					if(convertView == null || 
					   convertView.getTag() == null ||
					   ((DrawerItemHolder)convertView.getTag()).position != position ||
					   ((DrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_app_item) {
						convertView = inflater.inflate(R.layout.drawer_list_app_item, parent, false);

						holder = new DrawerItemHolder(this);
						holder.position = position;	
						holder.layoutId = R.layout.drawer_list_app_item;
						holder.icon = (ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
						holder.download = (ImageView)convertView.findViewById(R.id.drawerlist_item_download);
						holder.text = (TextView)convertView.findViewById(R.id.drawerlist_item_text);
						holder.number = (TextView)convertView.findViewById(R.id.drawerlist_item_number);
						holder.toggle = (CompoundButton)convertView.findViewById(R.id.drawerlist_item_switch);
						convertView.setTag(holder);
					} else {
						holder = (DrawerItemHolder)convertView.getTag();
					}
					
					if(holder != null) {
						// The download marker is recomputed on every bind, so it is hidden once
						// the package is installed and shown again if it is removed.
						if(getItemKey(position).equals("a_sbxremote")) {
							if(holder.text != null)
								holder.text.setText("iRoar Remote Assistant");
							if(holder.icon != null)
								holder.icon.setImageResource(R.drawable.appicon_remote);
							if(holder.download != null) {
								if(Utils.isAppInstalled(activity.context, "com.fennolor.apps.sbxremote"))	{			   
						        	holder.download.setVisibility(View.GONE);
					            } 
								else {
									holder.download.setVisibility(View.VISIBLE);
								}
							}
						}
						else if(getItemKey(position).equals("a_sbxmegaphone")) {
							if(holder.text != null)
								holder.text.setText("iRoar Megaphone");
							if(holder.icon != null)
								holder.icon.setImageResource(R.drawable.appicon_megaphone);
							if(holder.download != null) {
								// Same installed-package check as the remote row, here for the
								// megaphone package.
								if(Utils.isAppInstalled(activity.context, "com.fennolor.apps.sbxmegaphone"))	{			   
									holder.download.setVisibility(View.GONE);
								} 
								else {
									holder.download.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
				//application card item
				else {
					if(convertView == null || 
					   convertView.getTag() == null ||
					   ((DrawerItemHolder)convertView.getTag()).position != position ||
					   ((DrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_item) {
						convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

						holder = new DrawerItemHolder(this);
						holder.position = position;	
						holder.layoutId = R.layout.drawer_list_item;	
						holder.icon = (ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
						holder.download = (ImageView)convertView.findViewById(R.id.drawerlist_item_download);
						holder.text = (TextView)convertView.findViewById(R.id.drawerlist_item_text);
						holder.number = (TextView)convertView.findViewById(R.id.drawerlist_item_number);
						holder.toggle = (CompoundButton)convertView.findViewById(R.id.drawerlist_item_switch);
						convertView.setTag(holder);
					} else {
						holder = (DrawerItemHolder)convertView.getTag();
					}
					
					if(holder != null) {
						if(getItemKey(position).equals("console")) {
							if(holder.text != null)
								holder.text.setText(R.string.app_name);		
									
							//update title
							activity.titleText = holder.text;											
							
							if(activity.titleText != null)										
							{	
								String drawerTitle = ConsoleState.deviceName;
						
								// An unset or empty device name falls back to the app name.
								if(drawerTitle == null || drawerTitle.isEmpty())
									drawerTitle = activity.getResources().getString(R.string.app_name);
								
								activity.titleText.setText(drawerTitle);
								activity.primaryTitle = drawerTitle;		
								activity.updateActionBarTitles();		
							}
						}
						else if(getItemKey(position).equals("bluetooth_settings")) {
							if(holder.text != null)
								holder.text.setText(R.string.bluetooth_settings);
						}
						else if(getItemKey(position).equals("speaker_settings")) {
							if(holder.text != null)
								holder.text.setText(R.string.speaker_settings);
							if(holder.number != null) {
								// For example, a firmwareUpdateState of 2 shows the badge with
								// "2", while 0 or a negative value sets the text but hides the
								// badge.
								int fwCount = ConsoleState.firmwareUpdateState;		
								
								holder.number.setText(String.valueOf(fwCount));
								
								if(fwCount > 0)
									holder.number.setVisibility(View.VISIBLE);
								else
									holder.number.setVisibility(View.GONE);
							}
						}
						else if(getItemKey(position).equals("walkthrough")) {
							if(holder.text != null)
								holder.text.setText(R.string.walkthrough);
						}
						else if(getItemKey(position).equals("about")) {
							if(holder.text != null)
								holder.text.setText(R.string.about);
						}
					}
				}
			} catch (Exception eq) {
				// Any exception during binding, including a bad cast of a foreign tag, is logged,
				// and the row is returned as far as it got bound.
				SbxLog.logWarning("SbxConsole.ConsoleActivity", "[getView] Exception - " + eq);
				eq.printStackTrace();
			}
		}

		return convertView;
	}
}
