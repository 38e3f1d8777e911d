/*
 * Builds the rows of SelectionSpeakerRoarFragment's list form, one RoarCards card per row with a
 * thumbnail, the uppercased roar title, the card title and a description. getView inflates
 * selection_list_item and caches its views in a ListViewHolder tagged with the position and
 * fragment.reservedCount. It rebinds every field on each call and marks the row at
 * selectedPosition as selected. itemCount, reservedCount and selectedPosition are read from the
 * fragment on every call, so updates there show on the next bind.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Adapter used for Roar list view to display items in the list.
class SelectionSpeakerRoarListAdapter extends BaseAdapter {

    /**
     * Source of itemCount, reservedCount, selectedPosition and the host context, all read at bind
     * time.
     */
    final SelectionSpeakerRoarFragment fragment;

    private LayoutInflater inflater;

    SelectionSpeakerRoarListAdapter(SelectionSpeakerRoarFragment fragment){

        this.fragment = fragment;

        // The inflater comes from the fragment's host context once, so that context must be
        // available when the adapter is constructed.
        inflater = (LayoutInflater)fragment.hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // No header or placeholder rows in the list, so positions are card indexes directly.
        return fragment.itemCount;
    }

    @Override
    public Object getItem(int position) {

        // Item and id are both the position, which in this list is also the card index.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports enabled, including any positions past the last card.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListViewHolder viewHolder = null;

        // Positions at or beyond RoarCards.getCount() skip binding and return convertView
        // unchanged.
        if(position >= 0 && position < RoarCards.getCount()) {

            try{

                // Same reuse rule as the grid: a recycled row is kept only for the same position
                // and the same fragment.reservedCount.
                if(null == convertView
                        || null == convertView.getTag()
                        || (null != convertView.getTag() && ((ListViewHolder)convertView.getTag()).position != position)
                        || (null != convertView.getTag() && ((ListViewHolder)convertView.getTag()).version != fragment.reservedCount)
                        ){
                    // Unlike the grid, the list uses one layout for all hosts; hostedInActivity is
                    // not consulted.
                    convertView = inflater.inflate(R.layout.selection_list_item, parent, false);

                    viewHolder = new ListViewHolder(this);
                    viewHolder.position = position;
                    // Because reservedCount is stored as the version, a change to it makes every
                    // existing row fail the reuse test and re-inflate.
                    viewHolder.version = fragment.reservedCount;
                    viewHolder.icon = ((ImageView)convertView.findViewById(R.id.item_icon));
                    viewHolder.title = ((TextView)convertView.findViewById(R.id.item_title));
                    viewHolder.text = ((TextView)convertView.findViewById(R.id.item_text));
                    viewHolder.description = ((TextView)convertView.findViewById(R.id.item_description));
                    viewHolder.imageText1 = ((TextView)convertView.findViewById(R.id.item_imagetext1));
                    viewHolder.imageText2 = ((TextView)convertView.findViewById(R.id.item_imagetext2));

                    convertView.setTag(viewHolder);
                }

                // Read back from the tag so new and recycled rows bind alike.
                viewHolder = (ListViewHolder)convertView.getTag();
                if(null != viewHolder){

                    if(null != viewHolder.icon){
                        viewHolder.icon.setBackgroundResource(R.drawable.zii_sbx_sound_mode_bg);
                        // The background and thumbnail are set on every bind, so a reused row
                        // never keeps another card's image.
                        viewHolder.icon.setImageResource(RoarCards.thumbs.get(position));
                    }
                    if(null != viewHolder.title){
                        // ARGB value whose top byte 0xFF makes the title color fully opaque.
                        viewHolder.title.setTextColor(0xFFFB4D5B);
                        String strTitle = fragment.hostContext().getResources().getString(R.string.roar);
                        // The title is the roar string uppercased, identical on every row.
                        viewHolder.title.setText(strTitle.toUpperCase());
                    }

                    if(null != viewHolder.text)
                        viewHolder.text.setText(RoarCards.titles.get(position));
                    if(null != viewHolder.description)
                        viewHolder.description.setText(RoarCards.descriptions.get(position));

                    // Selection is refreshed only when no animation is running. selectedPosition
                    // is compared with the list position, which equals the card index here.
                    if(null != viewHolder.text && false == DeviceManager.isAnimating()){

                        if(position == fragment.selectedPosition)
                            viewHolder.text.setSelected(true);
                        else
                            viewHolder.text.setSelected(false);
                    }
                }

            }
            catch (Exception e){

                // Exceptions are only logged. The row is returned as far as it was bound.
                SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[getView] Exception - " + e);
                e.printStackTrace();
            }
        }

        return convertView;
    }
}
