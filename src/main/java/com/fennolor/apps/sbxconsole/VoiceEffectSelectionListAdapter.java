/*
 * Supplies rows for the list form of the voice effect picker, mapping each list position straight
 * to a card index in VoiceFxCards. Each row shows the card's icon over a fixed background, the
 * upper-cased voice FX heading, the card title and its description. Rows carry a ListViewHolder
 * with their position and the fragment's lastIndex, and a recycled row is reused only when both
 * match. The selected-text state follows fragment.selectedPosition, except while DeviceManager
 * reports an animation.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

////////////////////////////////////////////////////////////////////////////
class VoiceEffectSelectionListAdapter extends BaseAdapter
{
    /**
     * Lists the voice effect cards one per row. There is no header or divider, so each position is
     * the card index itself.
     */
    final VoiceEffectSelectionFragment fragment;
    /**
     * Built once in the constructor from the host context, and every row is inflated through it.
     */
    private LayoutInflater inflater;

    ////////////////////////////////////////////////////////////////////////////
    VoiceEffectSelectionListAdapter(VoiceEffectSelectionFragment fragment)
    {
        // Only the fragment reference is kept. itemCount, lastIndex and selectedPosition are read
        // again on each call.
        this.fragment = fragment;
        inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public int getCount()
    {
        // The count is itemCount, which is not tied to VoiceFxCards.getCount(). Positions beyond
        // the card lists are handled in getView.
        return fragment.itemCount;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, which is also the card index in this adapter.
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isEnabled(int position)
    {
        // All rows report enabled, including positions that fall past the card lists.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Example: with itemCount 12 and VoiceFxCards.getCount() 10, positions 10 and 11 take the
        // out-of-range branch below.
        View rowView = convertView;

        // For a position outside the card lists, convertView is returned exactly as passed,
        // without binding, and that can be null.
        if ((position < 0) ||
            (position >= VoiceFxCards.getCount()))  // out of range
        {
            // Do nothing
        }
        else
        {
            try
            {
                ListViewHolder holder = null;
                rowView = convertView;

                // Reuse follows the same rule as the grid: the holder must match both position and
                // fragment.lastIndex, or the row is inflated again.
                if ((rowView == null)
                    || (rowView.getTag() == null)
                    || ((ListViewHolder)rowView.getTag()).position != position
                    || ((ListViewHolder)rowView.getTag()).version      != fragment.lastIndex
                    )
                {
                    // The list always uses one layout, whether or not the fragment is hosted by an
                    // activity.
                    rowView = inflater.inflate(R.layout.selection_list_item, parent, false);

                    // Stamping position and lastIndex here is what the reuse check compares next
                    // time, so a change to lastIndex invalidates every cached row.
                    holder = new ListViewHolder(this);
                    holder.position = position;
                    holder.version = fragment.lastIndex;
                    // Views missing from selection_list_item come back null and are skipped by the
                    // checks below.
                    holder.icon = (ImageView)rowView.findViewById(R.id.item_icon);
                    holder.title = (TextView)rowView.findViewById(R.id.item_title);
                    holder.text = (TextView)rowView.findViewById(R.id.item_text);
                    holder.description = (TextView)rowView.findViewById(R.id.item_description);
                    holder.imageText1 = (TextView)rowView.findViewById(R.id.item_imagetext1);
                    holder.imageText2 = (TextView)rowView.findViewById(R.id.item_imagetext2);
                    rowView.setTag(holder);
                }
                else
                {
                    // A tag of another class makes this cast throw, and the catch then returns the
                    // row as it stood.
                    holder = (ListViewHolder)rowView.getTag();
                }

                if (holder != null)
                {
                    if (holder.icon != null)
                    {
                        holder.icon.setBackgroundResource(R.drawable.zii_sbx_voice_fx_bg);
                        // The background and image are set on every bind, so a reused row never
                        // keeps another card's icon.
                        holder.icon.setImageResource(VoiceFxCards.thumbIds.get(position));
                    }

                    if (holder.title != null)
                    {
                        // The heading colour is set in code on every bind, so it overrides any
                        // colour the layout declares.
                        holder.title.setTextColor(0xFF753FFE);
                        holder.title.setText(fragment.getHostContext().getResources().getString(R.string.voice_fx).toUpperCase());
                    }

                    if (holder.text != null)
                    {
                        // The title and description use the same index as the icon, so all three
                        // lists must cover every in-range position.
                        holder.text.setText(VoiceFxCards.titles.get(position));
                    }

                    if (holder.description != null)
                    {
                        holder.description.setText(VoiceFxCards.descriptions.get(position));
                    }

                    // Selection is left untouched during an animation. Otherwise the text is
                    // selected only for the row whose position equals selectedPosition.
                    if (holder.text != null
                        && DeviceManager.isAnimating() == false)
                    {
                        // Example: with selectedPosition 2, only row 2's text is selected. There
                        // is no header offset here, so the row position and the card index are the
                        // same number, unlike in the grid.
                        if (position == fragment.selectedPosition)
                        {
                            holder.text.setSelected(true);
                        }
                        else
                        {
                            // Clearing the other rows matters because a reused row may still be
                            // selected from an earlier bind.
                            holder.text.setSelected(false);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed, so the row may be returned partly bound.
                SbxLog.logWarning("SbxConsole.VoiceEffectSelectionFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }

        // This is convertView when the position is out of range, or rowView as it stood if an
        // exception interrupted binding.
        return rowView;
    }

///////////////////////////////////////////////////////////////////////////////
}
