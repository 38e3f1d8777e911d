/*
 * Builds the rows of SelectionMegaphoneFragment's list from the MorphVoiceCards tables, one card
 * per row, each with a thumbnail, a shared uppercase title, the card title and a description.
 * getView inflates selection_list_item, caches its views in a ListViewHolder tag and rebinds every
 * visible field on each call, marking the row at the fragment's selectedPosition as selected. The
 * fragment's itemCount, pendingCount and selectedPosition are read on every call, so changes there
 * show on the next bind.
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
 * List form of the megaphone voice-effect cards. Unlike the grid it has no separator, so a list
 * position is the card index directly.
 */
class SelectionMegaphoneListAdapter extends BaseAdapter {

    /**
     * Obtained once in the constructor from the fragment's host context and reused for every row.
     */
    private LayoutInflater inflater;
    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself enabled, including positions past the card list.
        return true;
    }
    final SelectionMegaphoneFragment fragment;
    SelectionMegaphoneListAdapter(SelectionMegaphoneFragment fragment)
    {
        this.fragment = fragment;
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * itemCount may differ from MorphVoiceCards.getCount(). getView binds only positions that fall
     * inside the card list.
     */
    @Override
    public int getCount() {
        return fragment.itemCount;
    }
    @Override
    public Object getItem(int pos) {
       // Both the item and its id are simply the position, so ids follow rows, not cards.
       return pos;
    }
    @Override
    public long getItemId(int pos) {
       return pos;
    }
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        ListViewHolder holder;
        // Positions outside the card list skip inflation and binding, and the method returns v
        // exactly as it was passed in.
        if(pos >= 0 && pos < MorphVoiceCards.getCount()){
        try {
            // A row is reused only when its holder matches this position and the current
            // pendingCount; a changed pendingCount forces fresh rows.
            if((v!=null) && (v.getTag() != null) && (((ListViewHolder) v.getTag()).position == pos )&& (((ListViewHolder) v.getTag()).version == fragment.pendingCount ))
            {
                holder = (ListViewHolder) v.getTag();

            }
            else
            {
                v = inflater.inflate(R.layout.selection_list_item, parent, false);
                holder = new ListViewHolder(this);

                    // position and version record what this row was built for, and the reuse test
                    // above compares them with the requested position and the current
                    // fragment.pendingCount.
                    holder.position = pos;

                holder.version = fragment.pendingCount;
                holder.icon = (ImageView)v.findViewById(R.id.item_icon);
                holder.title = (TextView)v.findViewById(R.id.item_title);
                holder.text=(TextView)v.findViewById(R.id.item_text);
                holder.description=(TextView)v.findViewById(R.id.item_description);
                holder.imageText1 = (TextView)v.findViewById(R.id.item_imagetext1);
                holder.imageText2 = (TextView)v.findViewById(R.id.item_imagetext2);

                v.setTag(holder);
            }
            // Rebound on every call, so a reused row still shows the card for this position.
            if(holder!=null)
            {
                if (holder.icon != null) {
                    holder.icon.setBackgroundResource(R.drawable.zii_sbx_voice_fx_bg);
                    holder.icon.setImageResource(MorphVoiceCards.thumbs.get(pos));
                }
                if (holder.title != null) {
                    // ARGB color with a fully opaque top byte, used for every row's title.
                    holder.title.setTextColor(0xFF753FFE);
                    // The title is the same megaphone_fx string in uppercase for every card; only
                    // the text and description vary per card.
                    holder.title.setText(fragment.getHostContext().getResources().getString(R.string.megaphone_fx).toUpperCase());
                }
                if(holder.text!=null)
                {
                    holder.text.setText(MorphVoiceCards.titles.get(pos));
                }
                if (holder.description != null) {
                    holder.description.setText(MorphVoiceCards.descriptions.get(pos));
                }
                // The highlight is left alone while DeviceManager is animating; otherwise only the
                // row at selectedPosition is selected.
                if(holder.text!=null && !DeviceManager.isAnimating())
                {
                    if(pos == fragment.selectedPosition)
                        holder.text.setSelected(true);
                    else
                        holder.text.setSelected(false);
                }
            }

            }
            catch(Exception e)
            {
                // Any failure while inflating or binding, such as a tag of another type, is only
                // logged, and the row is returned as far as it got.
                SbxLog.logWarning("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }

        }
        return v;
    }
}
