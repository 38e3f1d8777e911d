/*
 * Binds the smart volume cards as a plain list: position is the card index, and each row shows the
 * card's thumbnail, title and description from SmartVolumeCards, with the fragment's
 * selectedPosition marking the selected row's text. Recycled rows are reused only under the same
 * position and placeholderIndex, as in the grid, and the fragment's fields are read live on each
 * call.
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
 * List of smart volume cards with no quote slot, so positions map directly to card indexes.
 */
class SelectionSpeakerSmartVolumeListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	final SelectionSpeakerSmartVolumeFragment fragment;

	/**
	 * Needs hostContext() to return a context at construction, since the inflater is fetched once
	 * here.
	 */
	SelectionSpeakerSmartVolumeListAdapter(SelectionSpeakerSmartVolumeFragment parent) {
		fragment = parent;
		inflater = (LayoutInflater) fragment.hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Unlike the grid, the count is adapterCount with no rounding.
		return fragment.adapterCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions outside the card range get convertView back unchanged.
		if (position >= 0 && position < SmartVolumeCards.getCount()) {
			// With adapterCount 5 and four cards, position 4 is counted by getCount but skips this
			// block.
			try {
				ListViewHolder itemHolder = null;
				// Reuse follows the grid's rule: only a view built for this position and the
				// current placeholderIndex is kept.
				if (convertView == null || convertView.getTag() == null || ((ListViewHolder) convertView.getTag()).position != position || ((ListViewHolder) convertView.getTag()).version != fragment.placeholderIndex) {
					// One layout serves every row; unlike the grid, isFragmentHosted does not
					// change the inflated layout.
					convertView = inflater.inflate(R.layout.selection_list_item, parent, false);
					itemHolder = new ListViewHolder(this);
					itemHolder.position = position;
					// Recording placeholderIndex means bumping it in the fragment forces every
					// visible row to be re-inflated on its next bind.
					itemHolder.version = fragment.placeholderIndex;
					itemHolder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
					itemHolder.title = (TextView) convertView.findViewById(R.id.item_title);
					itemHolder.text = (TextView) convertView.findViewById(R.id.item_text);
					itemHolder.description = (TextView) convertView.findViewById(R.id.item_description);
					itemHolder.imageText1 = (TextView) convertView.findViewById(R.id.item_imagetext1);
					itemHolder.imageText2 = (TextView) convertView.findViewById(R.id.item_imagetext2);
					convertView.setTag(itemHolder);
				}
				else
					itemHolder = (ListViewHolder) convertView.getTag();
				if (itemHolder != null) {
					if (itemHolder.icon != null) {
						// The background drawable is set apart from the image, so the thumbnail
						// draws over it.
						itemHolder.icon.setBackgroundResource(R.drawable.zii_sbx_smart_volume_bg);
						itemHolder.icon.setImageResource(SmartVolumeCards.thumbs.get(position));
					}
					if (itemHolder.title != null) {
						// A fixed title color is applied on every bind, overriding any color the
						// layout sets.
						itemHolder.title.setTextColor(0xFF00AAB5);
						itemHolder.title.setText(fragment.hostContext().getResources().getString(R.string.smart_volume).toUpperCase());
					}
					if (itemHolder.text != null) {
						itemHolder.text.setText(SmartVolumeCards.titles.get(position));
					}
					if (itemHolder.description != null) {
						itemHolder.description.setText(SmartVolumeCards.descriptions.get(position));
					}

					if (itemHolder.text != null) {
						// While DeviceManager reports an animation the selected flag is skipped,
						// leaving a reused row with its previous state.
						if (!DeviceManager.isAnimating()) {
							// Position doubles as the card index here, so it is compared directly
							// with selectedPosition.
							if (position == fragment.selectedPosition)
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
		return convertView;
	}
}
