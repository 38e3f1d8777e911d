/*
 * Fills a list or grid with card cells, where each adapter position maps straight to an
 * OmniFocusCards entry, with no quote or spacer cells and no width set on the card.
 * SelectionFragment supplies the item count, host context, layout choice, version stamp and
 * selected position. getView reuses a cell only when its ListViewHolder tag matches both the
 * position and fragment.lastIndex; otherwise it inflates and tags a fresh one. It then binds the
 * icon, title, text and description from OmniFocusCards.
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
 * Simple Adapter to populate selection items
 * 
 */
class SelectionSimpleAdapter extends BaseAdapter {

    final SelectionFragment fragment;
    private LayoutInflater inflater;

    SelectionSimpleAdapter(SelectionFragment slctnFrgmntObj) {
        fragment = slctnFrgmntObj;
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Unlike the grid adapter, the count is not padded. Any position at or beyond
        // OmniFocusCards.getCount() therefore gets no binding in getView.
        return fragment.itemCount;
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
        View cellView = convertView;

        // Positions outside the OmniFocusCards range return convertView as it was passed in.
        if (position >= 0 && position < OmniFocusCards.getCount()) {
            try {
                ListViewHolder simpleViewHolderObj = null;

                // A new inflate happens when no view was passed, when it has no tag, or when its
                // holder was made for another position or an older fragment.lastIndex.
                if (cellView == null || (cellView != null && cellView.getTag() == null)
                        || (cellView != null && cellView.getTag() != null && (((ListViewHolder) cellView.getTag()).position != position || ((ListViewHolder) cellView
                                .getTag()).version != fragment.lastIndex))) {

                    if (fragment.hostedByActivity) {
                        cellView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    } else {
                        cellView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    }

                    simpleViewHolderObj = new ListViewHolder(this);
                    simpleViewHolderObj.position = position;
                    simpleViewHolderObj.version = fragment.lastIndex;
                    simpleViewHolderObj.icon = (ImageView) cellView.findViewById(R.id.item_icon);
                    simpleViewHolderObj.title = (TextView) cellView.findViewById(R.id.item_title);
                    simpleViewHolderObj.text = (TextView) cellView.findViewById(R.id.item_text);
                    simpleViewHolderObj.description = (TextView) cellView.findViewById(R.id.item_description);
                    simpleViewHolderObj.imageText1 = (TextView) cellView.findViewById(R.id.item_imagetext1);
                    simpleViewHolderObj.imageText2 = (TextView) cellView.findViewById(R.id.item_imagetext2);
                    cellView.setTag(simpleViewHolderObj);
                } else {
                    simpleViewHolderObj = (ListViewHolder) cellView.getTag();
                }

                if (simpleViewHolderObj != null) {
                    if (simpleViewHolderObj.icon != null) {
                        // The icon gets a fixed background drawable behind the card's thumbnail
                        // image.
                        simpleViewHolderObj.icon.setBackgroundResource(R.drawable.zii_sbx_voice_focus_bg);
                        simpleViewHolderObj.icon.setImageResource(OmniFocusCards.thumbIds.get(position));
                    }

                    if (simpleViewHolderObj.title != null) {
                        // The title is given a fixed opaque colour in code before its upper-cased
                        // mic_beam text is set.
                        simpleViewHolderObj.title.setTextColor(0xFF477C2F);
                        simpleViewHolderObj.title.setText(fragment.getHostContext().getResources().getString(R.string.mic_beam).toUpperCase());
                    }

                    if (simpleViewHolderObj.text != null) {
                        simpleViewHolderObj.text.setText(OmniFocusCards.titles.get(position));
                    }

                    if (simpleViewHolderObj.description != null)
                        simpleViewHolderObj.description.setText(OmniFocusCards.descriptions.get(position));

                    // fragment.selectedPosition is compared directly with the position, since this
                    // adapter has no shift. During an animation the previous selected state of the
                    // reused view is kept.
                    if (simpleViewHolderObj.text != null && !DeviceManager.isAnimating()) {
                        if (position == fragment.selectedPosition) {
                            simpleViewHolderObj.text.setSelected(true);
                        } else {
                            simpleViewHolderObj.text.setSelected(false);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are logged under the same tag the grid adapter uses, and the view is
                // returned however far it got.
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceMicBeamFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        }

        return cellView;
    }
}
