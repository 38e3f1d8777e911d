/*
 * Supplies rows for a list of smart voice cards, where each row shows the card at the same index.
 * getView either inflates a selection_list_item row or reuses a recycled one whose holder matches
 * the position and the fragment's layoutVersion. It then fills the row's views from the parallel
 * VoiceSvmCards lists by index. The fragment supplies the row count, the context, the layout
 * version and the selected position.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List counterpart of SelectionCrystalVoiceSmartVolumeGridAdapter with no quote cells, so list position k is the card
 * index directly.
 */
class SelectionListAdapter extends BaseAdapter 
{
	final SelectionCrystalVoiceSmartVolumeFragment fragment;
	private LayoutInflater inflater;

	SelectionListAdapter(SelectionCrystalVoiceSmartVolumeFragment selectionFragment)
	{
		fragment = selectionFragment;
		// The inflater comes from the fragment's resolved context, so that context must already be
		// available when the adapter is built.
		inflater = (LayoutInflater) selectionFragment.resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() 
	{
		return fragment.itemCount;
	}
	
	public boolean isEnabled(int i)
	{
		return true;
	}
	
	public Object getItem(int i) 
	{
		return i;
	}
	
	public long getItemId(int i) 
	{
		return i;
	}
	
	public View getView(int k, View view, ViewGroup viewgroup)
	{
		// For a position outside the card range, the recycled view is returned exactly as it was
		// passed in, which may be null.
		if(k>=0 && k<VoiceSvmCards.getCount())
		{
			try
			{
				ListViewHolder holder = null;
				// Reuse requires the same position and layout version, so changing
				// fragment.layoutVersion forces every row to be inflated again.
				if(view==null || view.getTag()==null || (( (ListViewHolder)view.getTag()).position != k) || (( (ListViewHolder)view.getTag()).version != fragment.layoutVersion) )
				{
					view = inflater.inflate(R.layout.selection_list_item, viewgroup, false);
					holder = new ListViewHolder(this);
					holder.position = k;
					holder.version = fragment.layoutVersion;
					holder.icon = (ImageView) view.findViewById(R.id.item_icon);
					holder.title = (TextView) view.findViewById(R.id.item_title);
					holder.text = (TextView) view.findViewById(R.id.item_text);
					holder.description = (TextView) view.findViewById(R.id.item_description);
					holder.imageText1 = (TextView) view.findViewById(R.id.item_imagetext1);
					holder.imageText2 = (TextView) view.findViewById(R.id.item_imagetext2);
					view.setTag(holder);
				}
				else
				{
					holder = (ListViewHolder) view.getTag();
				}
				
				if(holder != null)
				{
					if(holder.icon != null)
					{
						holder.icon.setBackgroundResource(R.drawable.zii_sbx_smart_voice_bg);
						holder.icon.setImageResource(VoiceSvmCards.thumbIds.get(k).intValue());
					}
					
					if(holder.title != null)
					{
						holder.title.setTextColor(-12596482);
						holder.title.setText(fragment.resolveContext().getResources().getString(R.string.smart_voice).toUpperCase());
					}
					
					if(holder.text != null)
					{
						holder.text.setText(VoiceSvmCards.titles.get(k));
					}
					
					if(holder.description != null)
						holder.description.setText(VoiceSvmCards.descriptions.get(k));
					
					if(holder.text != null)
					{
						// While an animation runs, the selected flag is left as it is, so a reused
						// row keeps its previous selection highlight.
						if(!DeviceManager.isAnimating())
						{
							if(k==fragment.selectedPosition)
								holder.text.setSelected(true);
							else
								holder.text.setSelected(false);
						}
					}
				}
			}
			catch(Exception exception)
			{
				// The exception is logged and the view is still returned, even if it was only
				// partly filled.
				SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceSmartVolumeFragment", "[getView] Exception - " + exception);
				exception.printStackTrace();
			}
		}

        return view;
    }
}
