/*
 * Supplies every cell of the Smart Volume selection grid and reads its layout values
 * (sectionStart, itemWidth, layoutVersion, hostedByActivity, selectedPosition) from the owning
 * fragment on each getView call. getView sorts each grid position into one of four cases: the
 * quote header at sectionStart, a hidden filler right after it, a card bound from VoiceSvmCards,
 * or a hidden placeholder past the last card. A view is reused only when its GridViewHolder
 * records the same position and layout version, so the fragment forces a rebuild by changing
 * layoutVersion. The popup layouts are used whenever the fragment is not hosted by an activity.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid adapter for the smart voice cards with two reserved cells at fragment.sectionStart (the quote position): a
 * quote header and a hidden filler. Each cell's view carries a GridViewHolder recording the grid
 * position and the layout version it was built for.
 */
class SelectionCrystalVoiceSmartVolumeGridAdapter extends BaseAdapter
{
	/**
	 * Owning fragment. It is read on every getView call, so a change to its layout fields shows on
	 * the next rebind without building a new adapter.
	 */
	final SelectionCrystalVoiceSmartVolumeFragment fragment;
	private LayoutInflater inflater;
	
	
	SelectionCrystalVoiceSmartVolumeGridAdapter(SelectionCrystalVoiceSmartVolumeFragment selectionFragment)
	{
		fragment = selectionFragment;
		// The inflater is taken once, from the fragment's resolveContext, when the adapter is
		// built, so that context must already be available at that point.
		inflater = (LayoutInflater) selectionFragment.resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The cell count is whatever the fragment's alignToColumns returns for itemCount. Any cell
	 * below that count that is neither a reserved cell nor a card gets an invisible placeholder in
	 * getView.
	 */
	public int getCount() 
	{
		return fragment.alignToColumns(fragment.itemCount);
	}
	
	/**
	 * Returns true for every position, so the adapter marks no cell as non-selectable, including
	 * the header, the filler and the placeholders. The per-view flags set in getView are the only
	 * difference between them.
	 */
	public boolean isEnabled(int i)
	{
		return true;
	}
	
	/**
	 * The item is the grid position itself. No separate model object stands behind a cell.
	 */
	public Object getItem(int i) 
	{
		return i;
	}
	
	/**
	 * Ids are grid positions, not card indexes. After the two reserved cells they are 2 higher
	 * than the card index l.
	 */
	public long getItemId(int i) 
	{
		return i;
	}
	
	// the two grid cells starting at quotePosition are the quote header and a hidden filler
	public View getView(int k, View view, ViewGroup viewgroup) 
	{
		// Map grid position k to card index l. Cells before the quote use k as is, and cells after
		// the two reserved cells shift back by 2. With quotePosition 2, grid cell 5 shows card 3,
		// and cells 2 and 3 show no card.
		int l = k;
		// For the two reserved cells, l keeps the value k, but it is never used there because the
		// header and filler branches are tested before the card-range branch.
		if(k >= fragment.sectionStart + 2)
		{
			l = k - 2;
		}

		// Header branch. It comes before the card test, so sectionStart never shows a card even
		// when that index falls inside the card range.
		if(k==fragment.sectionStart)
		{
			try
			{
				GridViewHolder holder = null;
				// A recycled view is kept only if it was built for this same position under the
				// current fragment.layoutVersion. Any layout change must bump it, or
				// old layouts stay on screen.
				if(view==null || view.getTag()==null || (( (GridViewHolder)view.getTag()).position != k) || (( (GridViewHolder)view.getTag()).version != fragment.layoutVersion) )
				{
					if(!fragment.hostedByActivity)
						view = inflater.inflate(R.layout.popup_selection_grid_quotes, viewgroup, false);
					else
						view = inflater.inflate(R.layout.selection_grid_quotes, viewgroup, false);
					// The holder caches the title and description views, so a reused header skips
					// findViewById. Either view is null if the inflated layout lacks that id,
					// which is why each use below checks for null.
					holder = new GridViewHolder(this);
					holder.position = k;
					holder.version = fragment.layoutVersion;
					holder.title = (TextView) view.findViewById(R.id.quote_title);
					holder.description = (TextView) view.findViewById(R.id.quote_description);
					view.setTag(holder);
				}
				else
				{
					// A reused view has already matched both position and layoutVersion, so its
					// cached views belong to the current layout.
					holder = (GridViewHolder) view.getTag();
				}

				// INVISIBLE, not GONE, so the card frame still takes its space while only the
				// quote text shows.
				View view_card = view.findViewById(R.id.card_layout);
				if(view_card != null)
					view_card.setVisibility(View.INVISIBLE);
				
				// Only the popup variant has its quote_open image set here. In the activity layout
				// that image is left unchanged.
				if(!fragment.hostedByActivity)
				{
					ImageView imageview = (ImageView)view.findViewById(R.id.quote_open);
					if(imageview!=null)
						imageview.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
				}
				
				// Focusable but disabled and not clickable, so the header can hold focus without
				// acting as a selectable card.
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.setClickable(false);
				view.setEnabled(false);
				
				if(holder.title != null)
				{
					// The title and description are set again on every call, for new and reused
					// views alike, from the fragment's resolveContext resources.
					holder.title.setText(fragment.resolveContext().getResources().getString(R.string.smart_voice));
					// Selecting a TextView is what allows marquee scrolling to run, if the layout
					// enables marquee ellipsizing for it.
					holder.title.setSelected(true);
				}
				
				if(holder.description != null)
					holder.description.setText(fragment.resolveContext().getResources().getString(R.string.voice_svm_description));
			}
			catch(Exception exception)
			{
				// After a failure the method still returns view as it stands at that point. That
				// may be the recycled view, a partly set-up new one, or null if no view existed.
				SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceSmartVolumeFragment", "[getView] Exception - " + exception);
				exception.printStackTrace();
			}
		}
		else if(k==fragment.sectionStart+1)
		{
			try
			{
				// Filler branch. A matching reused view is returned as it is. Only a missing or
				// mismatched view leads to a fresh inflate.
				if(view==null || view.getTag()==null || (( (GridViewHolder)view.getTag()).position != k) || (( (GridViewHolder)view.getTag()).version != fragment.layoutVersion) )
				{
					if(!fragment.hostedByActivity)
						view = inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewgroup, false);
					else
						view = inflater.inflate(R.layout.selection_grid_vertical_item, viewgroup, false);
					
					if(view!=null)
					{
						// The card gets FrameLayout params, so item_card must sit directly inside
						// a FrameLayout in both layouts.
						View view_card = view.findViewById(R.id.item_card);
						if(view_card!=null)
						{
							// Width is fragment.itemWidth (the card width) and height WRAP_CONTENT. Gravity
							// 49 is TOP | CENTER_HORIZONTAL (48 | 1). This gives the filler the
							// same footprint as a real card.
							FrameLayout.LayoutParams layoutparams3 = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if(layoutparams3 != null)
							{
								layoutparams3.gravity = 49;
								view_card.setLayoutParams(layoutparams3);
							}
						}
					}
					
					// Unlike the header, the filler looks up no child views. Its holder carries
					// only the position and version that the reuse test checks.
					GridViewHolder holder = new GridViewHolder(this);
					holder.position = k;
					holder.version = fragment.layoutVersion;
					view.setTag(holder);
					// Hidden but still occupying its grid slot. A reused filler needs no rebinding
					// since it shows nothing.
					view.setVisibility(View.INVISIBLE);
				}
			}
			catch(Exception exception)
			{
				SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceSmartVolumeFragment", "[getView] Exception - " + exception);
				exception.printStackTrace();
			}
		}
		else if(l >= 0 && l < VoiceSvmCards.getCount())
		{
			try
			{
				GridViewHolder holder = null;
				// Card branch: here l lies in 0 to VoiceSvmCards.getCount() - 1. Reuse is still
				// keyed on the grid position k, not on l.
				if(view==null || view.getTag()==null || (( (GridViewHolder)view.getTag()).position != k) || (( (GridViewHolder)view.getTag()).version != fragment.layoutVersion) )
				{
					if(!fragment.hostedByActivity)
						view = inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewgroup, false);
					else
						view = inflater.inflate(R.layout.selection_grid_vertical_item, viewgroup, false);
					
					if(view!=null)
					{
						View view_card = view.findViewById(R.id.item_card);
						if(view_card!=null)
						{
							FrameLayout.LayoutParams layoutparams3 = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if(layoutparams3 != null)
							{
								layoutparams3.gravity = 49;
								view_card.setLayoutParams(layoutparams3);
							}
						}

					}
					
					// The holder caches seven child views. Any of them may be null if the layout
					// lacks that id, and each use below checks for this.
					holder = new GridViewHolder(this);
					holder.position = k;
					holder.version = fragment.layoutVersion;
					holder.title = (TextView) view.findViewById(R.id.item_title);
					holder.icon = (ImageView) view.findViewById(R.id.item_icon);
					holder.text = (TextView) view.findViewById(R.id.item_text);
					holder.description = (TextView) view.findViewById(R.id.item_description);
					holder.description2 = (TextView) view.findViewById(R.id.item_description2);
					holder.imageText1 = (TextView) view.findViewById(R.id.item_imagetext1);
					holder.imageText2 = (TextView) view.findViewById(R.id.item_imagetext2);
					view.setTag(holder);
				}
				else
				{
					holder = (GridViewHolder) view.getTag();
				}
				
				// Bound on every call, whether the view is fresh or reused. Here l is within
				// VoiceSvmCards.getCount(), so indexing the card lists cannot go out of range.
				if(holder != null)
				{
					// The icon, text and description all use index l, so thumbIds, titles and
					// descriptions must each hold at least VoiceSvmCards.getCount() entries in the
					// same order.
					if(holder.icon != null)
						holder.icon.setImageResource(VoiceSvmCards.thumbIds.get(l).intValue());
					
					if(holder.title != null)
					{
						// Every card shows the same upper-cased Smart Voice title. The text that
						// differs per card goes into holder.text and holder.description.
						holder.title.setText(fragment.resolveContext().getResources().getString(R.string.smart_voice).toUpperCase());
					}
					
					if(holder.text != null)
					{
						holder.text.setText(VoiceSvmCards.titles.get(l));
					}
					
					if(holder.description != null)
						holder.description.setText(VoiceSvmCards.descriptions.get(l));
					
					if(holder.text != null)
					{
						// While DeviceManager reports an animation, the selection highlight keeps
						// whatever state it had.
						if(!DeviceManager.isAnimating())
						{
							// selectedPosition is compared with l, the card index, not with the
							// grid position. For example, with sectionStart 2, selectedPosition 3
							// highlights grid cell 5.
							if(l == fragment.selectedPosition)
								holder.text.setSelected(true);
							else
								holder.text.setSelected(false);
						}
					}
				}

			}
			catch(Exception exception)
			{
				SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceSmartVolumeFragment", "[getView] Exception - " + exception);
				exception.printStackTrace();
			}
		}
		else
		{
			try
			{
				// Positions past the last card get a card-sized invisible placeholder.
				if(view==null || view.getTag()==null || (( (GridViewHolder)view.getTag()).position != k) || (( (GridViewHolder)view.getTag()).version != fragment.layoutVersion) )
				{
					if(!fragment.hostedByActivity)
						view = inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewgroup, false);
					else
						view = inflater.inflate(R.layout.selection_grid_vertical_item, viewgroup, false);

					if(view!=null)
					{
						View view_card = view.findViewById(R.id.item_card);
						if(view_card!=null)
						{
							FrameLayout.LayoutParams layoutparams3 = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if(layoutparams3 != null)
							{
								layoutparams3.gravity = 49;
								view_card.setLayoutParams(layoutparams3);
							}
						}

					}
					
					GridViewHolder holder = new GridViewHolder(this);
					holder.position = k;
					holder.version = fragment.layoutVersion;
					view.setTag(holder);
					// Placeholders hide the whole view, as the filler does. The header instead
					// hides only its card_layout and keeps its quote text visible.
					view.setVisibility(View.INVISIBLE);
				}
			}
			catch(Exception exception)
			{
				SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceSmartVolumeFragment", "[getView] Exception - " + exception);
				exception.printStackTrace();
			}
		}

        // In the filler and placeholder branches a matching reused view comes back untouched.
        return view;
    }
	

}
