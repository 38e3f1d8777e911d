/*
 * Feeds the speaker settings drawer from string keys: getCount is the activity's drawerItemCount,
 * keyAt picks the full or basic key array from that count, and getView chooses a layout by key
 * prefix and then binds text, icons and badges by exact key. Binding reads live state each time,
 * such as the device name, pending firmware updates and whether companion apps are installed, and
 * also hands the console row's text view to the activity as its title. isEnabled keeps header
 * rows, and everything before the layout is ready, from being clickable.
 */
package com.fennolor.apps.sbxconsole;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Drawer rows are identified by string keys, and the row count set on the activity decides which
 * key list backs the adapter.
 */
class SpeakerSettingsDrawerListAdapter extends BaseAdapter
{
	/**
	 * Taken from the activity at construction and used for every row inflation.
	 */
	private LayoutInflater inflater;
	final SpeakerSettingsActivity activity;
	
	SpeakerSettingsDrawerListAdapter(SpeakerSettingsActivity activity)
	{
		super();
		this.activity=activity;
		inflater=activity.getLayoutInflater();
	}

	/**
	 * Linear scan that returns -1 when the key is absent or the lookup throws.
	 */
	public int indexOfKey(String key)
	{
		try
		{
			// Returns the first match, so if a key appeared twice the lower index would win; for
			// example a key at indexes 2 and 5 gives 2.
			for (int i=0; i<getCount(); i++)
			{
				if (keyAt(i).equals(key))
					return i;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	public String keyAt(int index)
	{
		String key=null;
		// For example, if fullDrawerItems has six keys, a drawerItemCount of six reads from it and
		// a count of four reads basicDrawerItems.
		try
		{
			// Only a count equal to the full list's length selects it; any other count indexes the
			// basic list.
			if (getCount() == SpeakerSettingsActivity.fullDrawerItems.length)
				key=SpeakerSettingsActivity.fullDrawerItems[index];
			else
				key=SpeakerSettingsActivity.basicDrawerItems[index];
		}
		catch (Exception e)
		{
			// An index past either list falls back to the first full-list key instead of returning
			// null.
			e.printStackTrace();
			key=SpeakerSettingsActivity.fullDrawerItems[0];
		}
		return key;
	}

	@Override
	public int getCount()
	{
		// Read live from the activity, so keyAt switches lists as soon as drawerItemCount changes.
		return activity.drawerItemCount;
	}

	@Override
	public Object getItem(int position)
	{
		// The item is the row's key string, not a view or position.
		return keyAt(position);
	}

	@Override
    public long getItemId(int position)
	{
        // Ids are positions, so an id does not follow a key if the list changes.
        return position;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Out-of-range positions get the recycled view back unchanged.
		if (position < 0 || position >= getCount())
			return convertView;

		// Stays null only if an exception is thrown before a holder is assigned, and the key
		// checks below all guard on it.
		SpeakerSettingsDrawerItemHolder holder = null;
		try
		{
			// The prefix picks the layout: "header_" rows, "a_" companion-app rows and plain rows
			// each inflate their own.
			if (keyAt(position).startsWith("header_"))
			{
				// A recycled view is reused only if its holder records this same position and
				// layout; otherwise a fresh one is inflated.
				if (convertView == null || convertView.getTag() == null || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).position != position || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_app_header)
				{
					convertView = inflater.inflate(R.layout.drawer_list_app_header, parent, false);
					holder=new SpeakerSettingsDrawerItemHolder(this);
					holder.position=position;
					holder.layoutId=R.layout.drawer_list_app_header;
					// Every row type looks up the same five view ids; those its layout lacks stay
					// null in the holder.
					holder.iconView=(ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
					holder.downloadView=(ImageView)convertView.findViewById(R.id.drawerlist_item_download);
					holder.textView=(TextView)convertView.findViewById(R.id.drawerlist_item_text);
					holder.numberView=(TextView)convertView.findViewById(R.id.drawerlist_item_number);
					// switchView is cast to CompoundButton, so whatever view the layout gives that
					// id must be one.
					holder.switchView=(CompoundButton) convertView.findViewById(R.id.drawerlist_item_switch);
					convertView.setTag(holder);
				}
				else
			 	{
					holder = (SpeakerSettingsDrawerItemHolder)convertView.getTag();
				}
			}
			else if (keyAt(position).startsWith("a_"))
			{
				// Reached only for keys that do not start with header_, since that prefix is
				// tested first.
				if (convertView == null || convertView.getTag() == null || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).position != position || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_app_item)
				{
					convertView = inflater.inflate(R.layout.drawer_list_app_item, parent, false);
					holder=new SpeakerSettingsDrawerItemHolder(this);
					holder.position=position;
					holder.layoutId=R.layout.drawer_list_app_item;
					holder.iconView=(ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
					holder.downloadView=(ImageView)convertView.findViewById(R.id.drawerlist_item_download);
					holder.textView=(TextView)convertView.findViewById(R.id.drawerlist_item_text);
					holder.numberView=(TextView)convertView.findViewById(R.id.drawerlist_item_number);
					holder.switchView=(CompoundButton) convertView.findViewById(R.id.drawerlist_item_switch);
					convertView.setTag(holder);
				}
				else
				{
					holder = (SpeakerSettingsDrawerItemHolder)convertView.getTag();
				}
			}
			else
			{
				if (convertView == null || convertView.getTag() == null || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).position != position || ((SpeakerSettingsDrawerItemHolder)convertView.getTag()).layoutId != R.layout.drawer_list_item)
				{
					convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
					holder=new SpeakerSettingsDrawerItemHolder(this);
					holder.position=position;
					holder.layoutId=R.layout.drawer_list_item;
					holder.iconView=(ImageView)convertView.findViewById(R.id.drawerlist_item_icon);
					holder.downloadView=(ImageView)convertView.findViewById(R.id.drawerlist_item_download);
					holder.textView=(TextView)convertView.findViewById(R.id.drawerlist_item_text);
					holder.numberView=(TextView)convertView.findViewById(R.id.drawerlist_item_number);
					holder.switchView=(CompoundButton) convertView.findViewById(R.id.drawerlist_item_switch);
					convertView.setTag(holder);
				}
				else
			 	{
					holder = (SpeakerSettingsDrawerItemHolder)convertView.getTag();
				}
			}

			// Binding runs after the holder is settled, so fresh and reused rows are both
			// refreshed by key on every call.
			if (holder != null && keyAt(position).equals("console"))
			{
				if (holder.textView != null)
					holder.textView.setText(R.string.app_name);
				// The console row's text view doubles as the activity's title, showing the device
				// name, or the app name when that is null or empty.
				activity.titleText=holder.textView;
				if (activity.titleText != null)
				{
					// ConsoleState.deviceName is read at bind time, so a name change shows when
					// this row is next bound.
					String title=ConsoleState.deviceName;
					if (title == null || title.isEmpty())
						title=activity.getResources().getString(R.string.app_name);
					activity.titleText.setText(title);
				}
			}
			else if (holder != null && keyAt(position).equals("bluetooth_settings"))
			{
				if (holder.textView != null)
					holder.textView.setText(R.string.bluetooth_settings);
			}
			else if (holder != null && keyAt(position).equals("speaker_settings"))
			{
				if (holder.textView != null)
					holder.textView.setText(R.string.speaker_settings);

				// This is the only row whose number badge is touched; other rows keep the badge as
				// their layout defines it.
				if (holder.numberView != null)
				{
					// The number is set before the visibility check, so a hidden badge still holds
					// the latest value.
					int pendingUpdates=ConsoleState.firmwareUpdateState;
					holder.numberView.setText(String.valueOf(pendingUpdates));
					// The badge is hidden when there are no pending updates, and a negative count
					// hides it too.
					if (pendingUpdates > 0)
						holder.numberView.setVisibility(View.VISIBLE);
					else
						holder.numberView.setVisibility(View.GONE);
				}
			}
			else if (holder != null && keyAt(position).equals("walkthrough"))
			{
				if (holder.textView != null)
					holder.textView.setText(R.string.walkthrough);
			}
			else if (holder != null && keyAt(position).equals("about"))
			{
				if (holder.textView != null)
					holder.textView.setText(R.string.about);
			}
			else if (holder != null && keyAt(position).equals("a_sbxremote"))
			{
				// The companion app names are literal strings rather than resources, so they are
				// not localized.
				if (holder.textView != null)
					holder.textView.setText("iRoar Remote Assistant");
				if (holder.iconView != null)
					holder.iconView.setImageResource(R.drawable.appicon_remote);
				if (holder.downloadView != null)
				{
					// The download marker shows only while the companion app is not installed, and
					// this is checked on every bind.
					if (Utils.isAppInstalled(activity.activeActivity, "com.fennolor.apps.sbxremote"))
						holder.downloadView.setVisibility(View.GONE);
					else
						holder.downloadView.setVisibility(View.VISIBLE);
				}
			}
			else if (holder != null && keyAt(position).equals("a_sbxmegaphone"))
			{
				if (holder.textView != null)
					holder.textView.setText("iRoar Megaphone");
				if (holder.iconView != null)
					holder.iconView.setImageResource(R.drawable.appicon_megaphone);
				if (holder.downloadView != null)
				{
					if (Utils.isAppInstalled(activity.activeActivity, "com.fennolor.apps.sbxmegaphone"))
						holder.downloadView.setVisibility(View.GONE);
					else
						holder.downloadView.setVisibility(View.VISIBLE);
				}
			}
			else if (holder != null && keyAt(position).equals("header_companion_apps"))
			{
				// Header rows only get a text label; their icon, download and switch views are
				// left as inflated.
				if (holder.textView != null)
					holder.textView.setText(R.string.companion_apps);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and whatever view was built so far is returned, possibly null.
			SbxLog.logWarning("SbxConsole.SpeakerSettingsActivity", "[getView] Exception - "+e);
			e.printStackTrace();
		}
		return convertView;
	}

    /**
     * isLayoutReady is checked first, so before the layout is ready keyAt is not called at all;
     * after that an index past the chosen key list is judged by keyAt's fallback key.
     */
    @Override
	public boolean isEnabled(int position)
    {
		// Nothing is clickable until the layout is ready, and header rows are never clickable.
		if (activity.isLayoutReady && !keyAt(position).startsWith("header_"))
			return true;
		return false;
	}
}
