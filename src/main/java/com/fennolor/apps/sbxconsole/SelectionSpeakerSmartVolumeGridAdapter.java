/*
 * Binds the smart volume selection grid, turning each grid position into a quote cell, a hidden
 * spacer, a card or an invisible filler. getCount and getView read layout state straight from the
 * owning fragment (quoteSlot, placeholderIndex, itemWidth, isFragmentHosted, selectedPosition,
 * adapterCount), and card text and images come from the SmartVolumeCards lists by card index. Each
 * view carries a GridViewHolder tagged with its position and the placeholderIndex it was built
 * under, and that pair decides whether a recycled view is rebound or replaced.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid of smart volume cards. A quote card and a hidden cell sit at fragment.quoteSlot and the
 * slot after it. Every other slot either maps to a card index or becomes an invisible filler.
 */
class SelectionSpeakerSmartVolumeGridAdapter extends BaseAdapter {
	/**
	 * Fetched once from the fragment's host context at construction, so hostContext() must already
	 * return a context when the adapter is built.
	 */
	private LayoutInflater inflater;

	/**
	 * Read on every call rather than copied, so changes to the fragment's fields show up on the
	 * next getCount or getView.
	 */
	final SelectionSpeakerSmartVolumeFragment fragment;

	SelectionSpeakerSmartVolumeGridAdapter(SelectionSpeakerSmartVolumeFragment parent) {
		fragment = parent;
		inflater = (LayoutInflater) fragment.hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count comes from roundToColumns rather than adapterCount. Any position whose card
		// index reaches SmartVolumeCards.getCount() falls to the last branch of getView and
		// renders as an invisible cell.
		return fragment.roundToColumns(fragment.adapterCount);
	}

	@Override
	public Object getItem(int position) {
		// Returns the grid position itself, boxed, not a card; with quoteSlot 3 the item at
		// position 5 is 5 even though it shows card 3.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every position reports enabled, including the quote, spacer and filler cells, so the
		// grid does not treat any of them as a disabled item.
		return true;
	}

	/**
	 * Branches are tried in a fixed order: quote slot, spacer slot, card range, then filler, so a
	 * position equal to quoteSlot or quoteSlot + 1 never shows a card even if its index is in
	 * range.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions before quoteSlot map straight to card indexes, and from quoteSlot + 2 on they
		// shift back by two. With quoteSlot 3, positions 0 to 2 show cards 0 to 2 and position 5
		// shows card 3.
		int index = position;
		// The quote card and the hidden cell after it take two grid slots
		if (position >= fragment.quoteSlot + 2) index -= 2;
		// The quote branch is tested on the raw position before any card range check, so the quote
		// cell appears even when no cards exist.
		if (position == fragment.quoteSlot) {
			try {
				GridViewHolder itemHolder = null;
				// A recycled view is reused only when its holder was built for this same position
				// and the current placeholderIndex. Any other view is dropped and a fresh one
				// inflated, so changing placeholderIndex rebuilds every cell.
				if (convertView == null || convertView.getTag() == null || ((GridViewHolder) convertView.getTag()).position != position || ((GridViewHolder) convertView.getTag()).version != fragment.placeholderIndex) {
					// The popup_ layouts are used when the fragment is not hosted.
					if (!fragment.isFragmentHosted)
						convertView = inflater.inflate(R.layout.popup_selection_grid_quotes, parent, false);
					else
						convertView = inflater.inflate(R.layout.selection_grid_quotes, parent, false);
					itemHolder = new GridViewHolder(this);
					itemHolder.position = position;
					itemHolder.version = fragment.placeholderIndex;
					// Quote cells bind only title and description; the other holder fields stay
					// null.
					itemHolder.title = (TextView) convertView.findViewById(R.id.quote_title);
					itemHolder.description = (TextView) convertView.findViewById(R.id.quote_description);
					convertView.setTag(itemHolder);
				}
				else
					itemHolder = (GridViewHolder) convertView.getTag();
				// INVISIBLE hides any card_layout the quote layout contains while keeping the
				// space it takes in the cell.
				View layout = convertView.findViewById(R.id.card_layout);
				if (layout != null) layout.setVisibility(View.INVISIBLE);

				// Only the popup layout gets its open-quote image set here; the hosted layout
				// keeps whatever image its XML supplies.
				if (!fragment.isFragmentHosted) {
					ImageView imageView = (ImageView) convertView.findViewById(R.id.quote_open);
					if (imageView != null) imageView.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
				}

				// The quote cell can take focus but is neither clickable nor enabled, even though
				// isEnabled reports true for every position.
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				convertView.setClickable(false);
				convertView.setEnabled(false);
				// Title and description are set on every call, for reused views as well as fresh
				// ones.
				if (itemHolder != null) {
					if (itemHolder.title != null) {
						itemHolder.title.setText(fragment.hostContext().getResources().getString(R.string.smart_volume));
						itemHolder.title.setSelected(true);
					}
					if (itemHolder.description != null) {
						itemHolder.description.setText(fragment.hostContext().getResources().getString(R.string.speaker_svm_description));
					}
				}
			}
			catch (Exception ex) {
				// Failures are logged and whatever view is held at that moment is returned,
				// possibly only partly bound.
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSmartVolumeFragment", "[getView] Exception - " + ex);
				ex.printStackTrace();
			}
		}
		else if (position == fragment.quoteSlot + 1) {
			try {
				// Unlike the quote and card branches, a reused spacer view gets nothing rebound;
				// all its setup happens at inflation.
				if (convertView == null || convertView.getTag() == null || ((GridViewHolder) convertView.getTag()).position != position || ((GridViewHolder) convertView.getTag()).version != fragment.placeholderIndex) {
					if (!fragment.isFragmentHosted)
						convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					else
						convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					if (convertView != null) {
						View cardLayout = convertView.findViewById(R.id.item_card);
						if (cardLayout != null) {
							// The hidden cell gets the same itemWidth card as real items, so it
							// fills a full grid slot while invisible.
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if (layoutParams != null) {
								layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								cardLayout.setLayoutParams(layoutParams);
							}
						}
					}
					// The spacer's holder has no child views, so only position and version are
					// ever set on it.
					GridViewHolder itemHolder = new GridViewHolder(this);
					itemHolder.position = position;
					itemHolder.version = fragment.placeholderIndex;
					convertView.setTag(itemHolder);
					// Visibility is set only on inflation. A reused view stays invisible because
					// only views built for this same position pass the reuse check.
					convertView.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSmartVolumeFragment", "[getView] Exception - " + ex);
				ex.printStackTrace();
			}
		}
		else if (index >= 0 && index < SmartVolumeCards.getCount()) {
			// A card is shown only when the shifted index lands inside the card list. With
			// quoteSlot 3 and four cards, position 5 gives index 3 and shows the last card, while
			// position 6 gives index 4 and drops to the filler branch.
			try {
				GridViewHolder itemHolder = null;
				if (convertView == null || convertView.getTag() == null || ((GridViewHolder) convertView.getTag()).position != position || ((GridViewHolder) convertView.getTag()).version != fragment.placeholderIndex) {
					if (!fragment.isFragmentHosted)
						convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					else
						convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					if (convertView != null) {
						View cardLayout = convertView.findViewById(R.id.item_card);
						if (cardLayout != null) {
							// Card width is applied only at inflation and itemWidth is not part of
							// the reuse check, so a change to itemWidth reaches reused views only
							// when placeholderIndex changes too.
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if (layoutParams != null) {
								layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								cardLayout.setLayoutParams(layoutParams);
							}
						}
					}
					itemHolder = new GridViewHolder(this);
					itemHolder.position = position;
					itemHolder.version = fragment.placeholderIndex;
					// Views missing from the layout leave their holder field null, and each is
					// null-checked before binding below.
					itemHolder.title = (TextView) convertView.findViewById(R.id.item_title);
					itemHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
					itemHolder.text = (TextView) convertView.findViewById(R.id.item_text);
					itemHolder.description = (TextView) convertView.findViewById(R.id.item_description);
					itemHolder.description2 = (TextView) convertView.findViewById(R.id.item_description2);
					itemHolder.imageText1 = (TextView) convertView.findViewById(R.id.item_imagetext1);
					itemHolder.imageText2 = (TextView) convertView.findViewById(R.id.item_imagetext2);
					convertView.setTag(itemHolder);
				}
				else
					itemHolder = (GridViewHolder) convertView.getTag();
				if (itemHolder != null) {
					if (itemHolder.icon != null) {
						// thumbs, titles and descriptions are all read at the same card index, so
						// each list must hold at least SmartVolumeCards.getCount() entries.
						itemHolder.icon.setImageResource(SmartVolumeCards.thumbs.get(index));
					}
					if (itemHolder.title != null) {
						// Every card shows the same uppercased label; toUpperCase() without a
						// locale uses the device's default locale.
						itemHolder.title.setText(fragment.hostContext().getResources().getString(R.string.smart_volume).toUpperCase());
					}
					if (itemHolder.text != null) {
						itemHolder.text.setText(SmartVolumeCards.titles.get(index));
					}
					if (itemHolder.description != null) {
						itemHolder.description.setText(SmartVolumeCards.descriptions.get(index));
					}

					if (itemHolder.text != null) {
						// Selection is left untouched while DeviceManager reports an animation, so
						// a reused view keeps its earlier selected state until a later bind.
						if (!DeviceManager.isAnimating()) {
							// selectedPosition is compared with the card index, not the grid
							// position.
							if (index == fragment.selectedPosition)
								itemHolder.text.setSelected(true);
							else
								itemHolder.text.setSelected(false);
						}
					}
				}
			}
			catch (Exception ex) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSmartVolumeFragment", "[getView] Exception - " + ex);
				ex.printStackTrace();
			}
		}
		else {
			// Filler cells past the last card use the same card width and stay invisible, so the
			// grid keeps full-width slots.
			try {
				if (convertView == null || convertView.getTag() == null || ((GridViewHolder) convertView.getTag()).position != position || ((GridViewHolder) convertView.getTag()).version != fragment.placeholderIndex) {
					if (!fragment.isFragmentHosted)
						convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					else
						convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					if (convertView != null) {
						View cardLayout = convertView.findViewById(R.id.item_card);
						if (cardLayout != null) {
							FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
							if (layoutParams != null) {
								layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								cardLayout.setLayoutParams(layoutParams);
							}
						}
					}
					GridViewHolder itemHolder = new GridViewHolder(this);
					itemHolder.position = position;
					itemHolder.version = fragment.placeholderIndex;
					convertView.setTag(itemHolder);
					convertView.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSmartVolumeFragment", "[getView] Exception - " + ex);
				ex.printStackTrace();
			}
		}
		return convertView;
	}
}
