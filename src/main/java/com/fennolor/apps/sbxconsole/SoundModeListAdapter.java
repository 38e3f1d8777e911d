/*
 * Supplies the rows of the sound-mode list, one per position up to fragment.lastItemCount, each
 * showing the preset at the same PresetCatalog index with no inserted cells. Rows are recycled
 * through ListViewHolder tags keyed by position and fragment.dataVersion; a mismatch in either
 * inflates a fresh row. Each bind sets the thumbnail over a fixed background, the upper-cased
 * sound-mode label, the preset title and category, and the selected state. Positions outside the
 * catalog return the incoming view unchanged.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class SoundModeListAdapter extends BaseAdapter {
	final SpeakerSoundModeFragment fragment;

	SoundModeListAdapter(SpeakerSoundModeFragment fragment) {
		this.fragment = fragment;

		// Inflater from the fragment's context
		inflater = (LayoutInflater) this.fragment.resolveContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private LayoutInflater inflater;

	@Override
	public int getCount() {
		// No column alignment here, unlike the grid adapter's count.
		return this.fragment.lastItemCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if ((position >= 0) && (position < PresetCatalog.getPresetCount())) {
			try {
				ListViewHolder holder = null;

				// Check if view already available
				if ((view != null) && (view.getTag() != null)
						&& (((ListViewHolder) view.getTag()).position == position)
						&& (((ListViewHolder) view.getTag()).version == this.fragment.dataVersion)) {
					holder = (ListViewHolder) view.getTag();
				} else {
					// Initial setup if view not available
					view = inflater.inflate(R.layout.selection_list_item, parent, false);
					holder = new ListViewHolder(this);
					holder.position = position;
					holder.version = this.fragment.dataVersion;
					holder.icon = (ImageView) view.findViewById(R.id.item_icon);
					holder.title = (TextView) view.findViewById(R.id.item_title);
					holder.text = (TextView) view.findViewById(R.id.item_text);
					holder.description = (TextView) view.findViewById(R.id.item_description);
					holder.imageText1 = (TextView) view.findViewById(R.id.item_imagetext1);
					holder.imageText2 = (TextView) view.findViewById(R.id.item_imagetext2);

					view.setTag(holder);
				}

				if (holder != null) {
					if (holder.icon != null) {
						// The background and image are set on every bind, so a recycled row is
						// always overwritten.
						holder.icon.setBackgroundResource(R.drawable.zii_sbx_sound_mode_bg);
						holder.icon.setImageResource(PresetCatalog.thumbList.get(position)
								.intValue());
					}

					if (holder.title != null) {
						final String title =
								this.fragment.resolveContext().getResources()
										.getString(R.string.sound_mode).toUpperCase();

						// The label colour is fixed in code and applied on every bind.
						holder.title.setTextColor(0xfffb4d5b);
						holder.title.setText(title);
					}

					if (holder.text != null)
						holder.text.setText(PresetCatalog.titleList.get(position));

					if (holder.description != null)
						holder.description.setText(PresetCatalog.categoryList.get(position));

					// Selection is not updated while DeviceManager is animating, matching the grid
					// adapter.
					if ((holder.text != null) && (!DeviceManager.isAnimating())) {
						if (position == this.fragment.selectedPosition)
							holder.text.setSelected(true);
						else
							holder.text.setSelected(false);
					}
				}
			} catch (Exception e) {
				SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment",
						"[getView] Exception - " + e);
				e.printStackTrace();
			}
		}

		// For positions outside the catalog, the incoming view is returned as it was, and it may
		// be null.
		return view;
	}

}
