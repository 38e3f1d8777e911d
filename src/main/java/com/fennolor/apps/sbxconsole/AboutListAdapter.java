package com.fennolor.apps.sbxconsole;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Drawer list for the About screen. Each row's kind comes from its key prefix: "header_" rows,
 * "a_" companion-app rows, and plain rows.
 */
class AboutListAdapter extends BaseAdapter {
	final AboutActivity activity;
	private LayoutInflater inflater;
	
	AboutListAdapter(AboutActivity activity) {
		this.activity = activity;
		
		inflater = activity.getLayoutInflater();
	}
	
	/**
	 * Linear search by key; returns -1 when no item matches or a lookup throws.
	 */
	public int indexOfItem(String key) {
		try {
			for (int i = 0; i < getCount(); i++){
				if (getItemName(i).equals(key)) return i;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	public String getItemName(int position) {
		String name;
		
		try {
			// The key table is chosen by count: when drawerItemCount equals fullDrawerKeys.length
			// the full table is used, otherwise the reduced one. An out-of-range position falls
			// back to the first full key instead of throwing.
			name = (getCount() == AboutActivity.fullDrawerKeys.length ? AboutActivity.fullDrawerKeys[position] : AboutActivity.reducedDrawerKeys[position]);
		} catch (Exception e) {
			e.printStackTrace();
			name = AboutActivity.fullDrawerKeys[0];
		}
		
		return name;
	}
	
    //	Return the number of items in this adapter.
    @Override
    public int getCount() {
    	return activity.drawerItemCount;
    }
    
	//	Get the data item for the given position.
    @Override
    public Object getItem(int position) {
		return getItemName(position);
	}
	
	//	Get the row ID for the given position.
    @Override
	public long getItemId(int position) {
		return position;
	}
	
    //	Get a view that displays the data at the specified position within the data set.
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions outside the count return convertView unchanged, which may be null.
		if (position < 0 || position >= getCount())
			return convertView;
		
		View view = convertView;
		
		try {
			if (getItemName(position).startsWith("header_")) {
				/**
				 * Improve listview performance by re-using the convertView's contents (if it is not null).
				 * (For every row, createFromResource is called only as many times as there are distinct types of row in the ListView.)
				 */
				AboutRowHolder holder;
				/**
				 * Improve listview performance by storing the references to the row elements, once in a 'holder' and then storing the holder in the view 'tag'.
				 * (For every row, findViewById is called only once per row element.)
				 */
				if (view == null || view.getTag() == null ||
					((AboutRowHolder)view.getTag()).position != position ||
					((AboutRowHolder)view.getTag()).layoutId != R.layout.drawer_list_app_header) {
					// Reached when the recycled view is missing, untagged, or tagged for another
					// position or layout; the new row's child views are cached in its tag.
					view = inflater.inflate(R.layout.drawer_list_app_header, parent, false);
					holder = new AboutRowHolder(this);
					holder.position = position;
					holder.layoutId = R.layout.drawer_list_app_header;
					holder.icon = (ImageView)view.findViewById(R.id.drawerlist_item_icon);
					holder.downloadIcon = (ImageView)view.findViewById(R.id.drawerlist_item_download);
					holder.text = (TextView)view.findViewById(R.id.drawerlist_item_text);
					holder.number = (TextView)view.findViewById(R.id.drawerlist_item_number);
					holder.switchView = (CompoundButton)view.findViewById(R.id.drawerlist_item_switch);
					view.setTag(holder);
				}
				else
					holder = (AboutRowHolder)view.getTag();
				
				if (holder != null) {
					// Only header_companion_apps gets a label; other header keys keep the layout's
					// own text.
					if (getItemName(position).equals("header_companion_apps")) {
						if (holder.text != null)
							holder.text.setText(R.string.companion_apps);
					}
				}
			}
			else if (getItemName(position).startsWith("a_")) {
				AboutRowHolder holder;
				
				if (view == null || view.getTag() == null ||
					((AboutRowHolder)view.getTag()).position != position ||
					((AboutRowHolder)view.getTag()).layoutId != R.layout.drawer_list_app_item) {
					view = inflater.inflate(R.layout.drawer_list_app_item, parent, false);
					holder = new AboutRowHolder(this);
					holder.position = position;
					holder.layoutId = R.layout.drawer_list_app_item;
					holder.icon = (ImageView)view.findViewById(R.id.drawerlist_item_icon);
					holder.downloadIcon = (ImageView)view.findViewById(R.id.drawerlist_item_download);
					holder.text = (TextView)view.findViewById(R.id.drawerlist_item_text);
					holder.number = (TextView)view.findViewById(R.id.drawerlist_item_number);
					holder.switchView = (CompoundButton)view.findViewById(R.id.drawerlist_item_switch);
					view.setTag(holder);
				}
				else
					holder = (AboutRowHolder)view.getTag();
				
				if (holder != null) {
					if (getItemName(position).equals("a_sbxremote")) {
						if (holder.text != null)
							holder.text.setText("iRoar Remote Assistant");
						
						if (holder.icon != null)
							holder.icon.setImageResource(R.drawable.appicon_remote);
						
						if (holder.downloadIcon != null) {
							// The download icon shows only while the companion package is not
							// installed. The check runs every time the row is bound.
							if (Utils.isAppInstalled(activity.activeContext, "com.fennolor.apps.sbxremote"))
								holder.downloadIcon.setVisibility(View.GONE);
							else
								holder.downloadIcon.setVisibility(View.VISIBLE);
						}
					}
					else if (getItemName(position).equals("a_sbxmegaphone")) {
						if (holder.text != null)
							holder.text.setText("iRoar Megaphone");
						
						if (holder.icon != null)
							holder.icon.setImageResource(R.drawable.appicon_megaphone);
						
						if (holder.downloadIcon != null) {
							if (Utils.isAppInstalled(activity.activeContext, "com.fennolor.apps.sbxmegaphone"))
								holder.downloadIcon.setVisibility(View.GONE);
							else
								holder.downloadIcon.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			else {
				AboutRowHolder holder;
				/**
				 * Improve listview performance by re-using the convertView's contents (if it is not null).
				 * (For every row, createFromResource is called only as many times as there are distinct types of row in the ListView.)
				 */
				if (view == null || view.getTag() == null ||
					((AboutRowHolder)view.getTag()).position != position ||
					((AboutRowHolder)view.getTag()).layoutId != R.layout.drawer_list_item) {
					
					view = inflater.inflate(R.layout.drawer_list_item, parent, false);
					
					/**
					 * Improve listview performance by storing the references to the row elements, once in a 'holder' and then storing the holder in the view 'tag'.
					 * (For every row, findViewById is called only once per row element.)
					 */
					holder = new AboutRowHolder(this);
					holder.position = position;
					holder.layoutId = R.layout.drawer_list_item;
					holder.icon = (ImageView)view.findViewById(R.id.drawerlist_item_icon);
					holder.downloadIcon = (ImageView)view.findViewById(R.id.drawerlist_item_download);
					holder.text = (TextView)view.findViewById(R.id.drawerlist_item_text);
					holder.number = (TextView)view.findViewById(R.id.drawerlist_item_number);
					holder.switchView = (CompoundButton)view.findViewById(R.id.drawerlist_item_switch);
					view.setTag(holder);
				}
				else
					holder = (AboutRowHolder)view.getTag();
				
				if (holder != null) {
					if (getItemName(position).equals("console")) {
						if (holder.text != null)
							holder.text.setText(R.string.app_name);
						
						// The activity keeps a reference to this row's TextView. It shows
						// ConsoleState.deviceName, or the app name when that is null or empty.
						activity.deviceTitleText = holder.text;
						
						if (activity.deviceTitleText != null) {
							String deviceName = ConsoleState.deviceName;
							
							if (deviceName == null || deviceName.isEmpty())
								deviceName = activity.getResources().getString(R.string.app_name);
							
							activity.deviceTitleText.setText(deviceName);
						}
					}
					else if (getItemName(position).equals("bluetooth_settings")) {
						if (holder.text != null)
							holder.text.setText(R.string.bluetooth_settings);
					}
					else if (getItemName(position).equals("speaker_settings")) {
						if (holder.text != null)
							holder.text.setText(R.string.speaker_settings);
						
						if (holder.number != null) {
							// The badge is shown only for a positive count; zero or a negative
							// value hides it.
							int value = ConsoleState.firmwareUpdateState;
		                	holder.number.setText(String.valueOf(value));
		                	if (value > 0) holder.number.setVisibility(View.VISIBLE);
		                	else holder.number.setVisibility(View.GONE);
						}
					}
					else if (getItemName(position).equals("walkthrough")) {
						if (holder.text != null)
							holder.text.setText(R.string.walkthrough);
					}
					else if (getItemName(position).equals("about")) {
						if (holder.text != null)
							holder.text.setText(R.string.about);
					}
				}
			}
		}
		catch (Exception e) {
			// Any binding failure is logged, and the view reached so far is returned, possibly
			// half-bound or null.
			SbxLog.logWarning("SbxConsole.AboutActivity", "[getView] Exception - " + e.toString());
			e.printStackTrace();
		}
		
		return view;
	}
	
	//	Returns true if the item at the given position is enabled.
    @Override
    public boolean isEnabled(int position) {
    	// Rows are clickable only once the activity is ready, and header rows never are.
    	if (activity.ready && !getItemName(position).startsWith("header_")) return true;
    	
    	return false;
	}
	
}
