/*
 * Supplies the cells of the sound-mode grid. Two extra cells are inserted at
 * fragment.sectionStart: a quote card showing the sound-mode title and description, and an
 * invisible spacer. Presets before sectionStart keep their catalog index, and later presets are
 * shifted by two. Positions whose index falls outside PresetCatalog get invisible filler cells up
 * to the count the fragment derives from lastItemCount. Recycled views are reused only when their
 * GridViewHolder tag matches both the position and fragment.dataVersion, so changing dataVersion
 * forces every cell to be inflated again. The fragment's useActivity flag chooses between the
 * popup and full-screen layouts.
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

class SoundModeGridAdapter extends BaseAdapter {
	/**
	 * Source of the shared layout state read on every bind: sectionStart, dataVersion,
	 * useActivity, itemWidth, selectedPosition and lastItemCount.
	 */
	final SpeakerSoundModeFragment fragment;

	SoundModeGridAdapter(SpeakerSoundModeFragment fragment) {
		this.fragment = fragment;

		// Inflater from the fragment's context
		inflater = (LayoutInflater) this.fragment.resolveContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Assigned in the constructor from the fragment's resolved context, so that context must be
	 * available when the adapter is built.
	 */
	private LayoutInflater inflater;

	@Override
	public int getCount() {
		// The grid's cell count is whatever the fragment's alignToColumns returns for
		// lastItemCount; extra positions beyond the catalog become filler cells.
		return this.fragment.alignToColumns(this.fragment.lastItemCount);
	}

	@Override
	public Object getItem(int pos) {
		// Items carry no data object; the position itself is returned, and getView looks the
		// preset up by index.
		return pos;
	}

	@Override
	public boolean isEnabled(int pos) {
		return true;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		// Skip the quote card and the spacer that precede the items
		int itemPos = pos;
		// Mapping example: with sectionStart 0, position 2 shows preset 0 and position 5 shows
		// preset 3; with sectionStart 3, position 1 still shows preset 1.
		if (pos >= this.fragment.sectionStart + 2)
			itemPos = pos - 2;

		// ViewHolder for Quotes card
		if (pos == this.fragment.sectionStart) {
			try {
				// Reuse needs a tag with the same position and data version; this also stops a
				// recycled view of another cell type, with a different layout, from being rebound
				// here.
				GridViewHolder holder = null;

				// Check if view already available
				if ((v != null) && (v.getTag() != null)
						&& (((GridViewHolder) v.getTag()).position == pos)
						&& (((GridViewHolder) v.getTag()).version == this.fragment.dataVersion))
					holder = (GridViewHolder) v.getTag();
				else {
					// Initial setup if view not available
					if (!this.fragment.useActivity)
						v = inflater.inflate(R.layout.popup_selection_grid_quotes, parent,
								false);
					else
						v = inflater.inflate(R.layout.selection_grid_quotes, parent, false);

					// New holder remembers the position and version that later recycling checks
					// compare against.
					holder = new GridViewHolder(this);
					holder.position = pos;
					holder.version = this.fragment.dataVersion;
					holder.title = (TextView) v.findViewById(R.id.quote_title);
					holder.description = (TextView) v.findViewById(R.id.quote_description);

					v.setTag(holder);
				}

				// INVISIBLE hides the card but keeps its space in the cell.
				final View view = v.findViewById(R.id.card_layout);
				if (view != null)
					view.setVisibility(View.INVISIBLE);

				if (!this.fragment.useActivity) {
					// The popup layout gets its own open-quote image.
					final ImageView view1 = (ImageView) v.findViewById(R.id.quote_open);
					if (view1 != null)
						view1.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
				}

				// The quote cell is focusable but neither clickable nor enabled as a view.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				v.setClickable(false);
				v.setEnabled(false);

				if (holder != null) {
					if (holder.title != null) {
						holder.title
								.setText(this.fragment
										.resolveContext()
										.getResources()
										.getString(R.string.sound_mode));
						holder.title.setSelected(true);
					}

					if (holder.description != null) {
						holder.description
								.setText(this.fragment
										.resolveContext()
										.getResources()
										.getString(
												R.string.speaker_soundmood_description));
					}
				}
			} catch (Exception e) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment",
						"[getView] Exception - " + e);
				e.printStackTrace();
			}
		}
		// ViewHolder for Spacer item
		else if (pos == this.fragment.sectionStart + 1) {
			// The check is inverted here: a view that matches is returned untouched, because the
			// spacer has no content to rebind.
			try {
				// Check if view already available
				if ((v == null) || (v.getTag() == null)
						|| (((GridViewHolder) v.getTag()).position != pos)
						|| (((GridViewHolder) v.getTag()).version != this.fragment.dataVersion)) {
					// Initial setup if view not available
					if (!this.fragment.useActivity)
						v = inflater.inflate(R.layout.popup_selection_grid_vertical_item,
								parent, false);
					else
						v = inflater.inflate(R.layout.selection_grid_vertical_item, parent,
								false);

					// Adjust Item Card width to match width of entries
					if (v != null) {
						final View view = v.findViewById(R.id.item_card);
						if (view != null) {
							// The card takes the fragment's itemWidth so the spacer has the same
							// width as the preset cells.
							final FrameLayout.LayoutParams params =
									new FrameLayout.LayoutParams(this.fragment.itemWidth,
											FrameLayout.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								view.setLayoutParams(params);
							}
						}
					}

					final GridViewHolder holder = new GridViewHolder(this);
					holder.position = pos;
					holder.version = this.fragment.dataVersion;
					v.setTag(holder);

					// INVISIBLE rather than GONE, so the spacer still takes up a grid cell.
					v.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment",
						"[getView] Exception - " + e);
				e.printStackTrace();
			}
		}
		// ViewHolder for Items
		else if ((itemPos >= 0) && (itemPos < PresetCatalog.getPresetCount())) {
			// This branch runs only for itemPos within the catalog; the parallel thumb, title and
			// description lists are all indexed by itemPos.
			try {
				GridViewHolder holder = null;

				// Check if view already available
				if ((v != null) && (v.getTag() != null)
						&& (((GridViewHolder) v.getTag()).position == pos)
						&& (((GridViewHolder) v.getTag()).version == this.fragment.dataVersion)) {
					holder = (GridViewHolder) v.getTag();
				} else {

					// Initial setup if view not available
					if (!this.fragment.useActivity)
						v = inflater.inflate(R.layout.popup_selection_grid_vertical_item,
								parent, false);
					else
						v = inflater.inflate(R.layout.selection_grid_vertical_item, parent,
								false);

					// Adjust Item Card width to match width of entries
					if (v != null) {
						final View view = v.findViewById(R.id.item_card);
						if (view != null) {
							final FrameLayout.LayoutParams params =
									new FrameLayout.LayoutParams(this.fragment.itemWidth,
											FrameLayout.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								view.setLayoutParams(params);
							}
						}
					}

					holder = new GridViewHolder(this);
					holder.position = pos;
					holder.version = this.fragment.dataVersion;
					holder.title = (TextView) v.findViewById(R.id.item_title);
					holder.icon = (ImageView) v.findViewById(R.id.item_icon);
					holder.text = (TextView) v.findViewById(R.id.item_text);
					holder.description = (TextView) v.findViewById(R.id.item_description);
					holder.description2 = (TextView) v.findViewById(R.id.item_description2);
					holder.imageText1 = (TextView) v.findViewById(R.id.item_imagetext1);
					holder.imageText2 = (TextView) v.findViewById(R.id.item_imagetext2);

					v.setTag(holder);

					// The layout's original right padding is stored once per holder, so the
					// selected and unselected paddings below always start from it and do not
					// accumulate across rebinds.
					if (holder.text != null)
						holder.textPaddingRight = holder.text.getPaddingRight();
				}

				if (holder != null) {
					if (holder.icon != null)
						holder.icon.setImageResource(PresetCatalog.thumbList.get(itemPos)
								.intValue());

					if (holder.title != null) {
						holder.title.setText(this.fragment.resolveContext().getResources()
								.getString(R.string.sound_mode).toUpperCase());
					}

					if (holder.text != null)
						holder.text.setText(PresetCatalog.titleList.get(itemPos));

					if (holder.description != null)
						holder.description.setText(PresetCatalog.descriptionList.get(itemPos));

					// Selection state is left untouched while DeviceManager is animating.
					if ((holder.text != null) && (!DeviceManager.isAnimating())) {
						// Selection is compared against the catalog index, not the grid position.
						if (itemPos == this.fragment.selectedPosition) {
							holder.text.setSelected(true);
						} else {
							holder.text.setSelected(false);
						}
					}

					if (v != null) {
						final View view = v.findViewById(R.id.item_info_button);
						if (view != null) {
							if (itemPos == this.fragment.selectedPosition) {
								if (holder.text != null) {
									// The selected cell gets 16dp of extra right padding to make
									// room for the info button shown beside its text.
									holder.text.setPadding(holder.text.getPaddingLeft(),
											holder.text.getPaddingTop(), holder.textPaddingRight
													+ (int) Utils.dpToPx(16f),
											holder.text.getPaddingBottom());
								}

								view.setVisibility(View.VISIBLE);
								view.setClickable(true);
								// A fresh listener is attached on every bind of the selected cell.
								view.setOnClickListener(new InfoButtonClickListener(this));
							} else {
								if (holder.text != null) {
									holder.text.setPadding(holder.text.getPaddingLeft(),
											holder.text.getPaddingTop(), holder.textPaddingRight,
											holder.text.getPaddingBottom());
								}
								// GONE on unselected cells also frees the button's space; the
								// padding above reverts to the stored baseline.
								view.setVisibility(View.GONE);
							}
						}
					}
				}
			} catch (Exception e) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment",
						"[getView] Exception - " + e);
				e.printStackTrace();
			}
		}
		// ViewHolder for last spacer item
		else {
			// Filler cells for positions past the catalog, built like the spacer and reused
			// without rebinding when their tag matches.
			try {
				// Check if view already available
				if ((v == null) || (v.getTag() == null)
						|| (((GridViewHolder) v.getTag()).position != pos)
						|| (((GridViewHolder) v.getTag()).version != this.fragment.dataVersion)) {
					// Initial setup if view not available
					if (!this.fragment.useActivity)
						v = inflater.inflate(R.layout.popup_selection_grid_vertical_item,
								parent, false);
					else
						v = inflater.inflate(R.layout.selection_grid_vertical_item, parent,
								false);

					// Adjust Item Card width to match width of entries
					if (v != null) {
						final View view = v.findViewById(R.id.item_card);
						if (view != null) {
							final FrameLayout.LayoutParams params =
									new FrameLayout.LayoutParams(this.fragment.itemWidth,
											FrameLayout.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								view.setLayoutParams(params);
							}
						}
					}

					final GridViewHolder holder = new GridViewHolder(this);
					holder.position = pos;
					holder.version = this.fragment.dataVersion;
					v.setTag(holder);

					v.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment",
						"[getView] Exception - " + e);
				e.printStackTrace();
			}
		}

		// Returns the recycled or newly inflated view; if an exception struck before inflation,
		// the incoming view is returned as it was.
		return v;
	}
}
