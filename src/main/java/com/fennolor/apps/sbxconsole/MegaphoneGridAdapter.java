/*
 * Builds the grid cells for a SelectionMegaphoneFragment. A header cell with the megaphone title
 * and description sits at separatorPosition, and an invisible spacer follows it. Card cells take
 * their icon, text and description from MorphVoiceCards. Any other position gets an invisible
 * filler cell. Positions after the header and spacer are shifted back by two to index the card
 * lists. A recycled view is reused only if its GridViewHolder carries the same position and the
 * fragment's current pendingCount. Exceptions raised while building a cell are logged.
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

class MegaphoneGridAdapter extends BaseAdapter {
    /**
     * Taken once in the constructor from the fragment's host context and used for every inflation.
     */
    private LayoutInflater inflater;
    final SelectionMegaphoneFragment fragment;

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    MegaphoneGridAdapter(SelectionMegaphoneFragment fragment)
    {
        this.fragment = fragment;
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The grid length is whatever alignSeparator returns for itemCount; getView renders
        // positions that have no card as invisible filler.
        return fragment.alignSeparator(fragment.itemCount);
    }

    @Override
    public Object getItem(int pos) {
        // The position itself serves as item and id; the adapter holds no data objects.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        GridViewHolder holder;
        int new_pos;
        // Positions after the separator and its spacer map back onto the card list
        if (pos >= fragment.separatorPosition + 2)
            new_pos = pos -2;
        else
            new_pos = pos;

        if ( pos == fragment.separatorPosition) {

            try {
                // Reuse needs a holder built for exactly this position and stamped with the
                // current pendingCount; otherwise a fresh layout is inflated, the popup variant
                // when the fragment is not hosted by an activity.
                if ((v != null) && (v.getTag() != null) && (((GridViewHolder) v.getTag()).position == pos) && (((GridViewHolder) v.getTag()).version == fragment.pendingCount)) {
                    holder = (GridViewHolder) v.getTag();
                } else {
                    if (!fragment.hostedByActivity)
                        v = inflater.inflate(R.layout.popup_selection_grid_small_quotes, parent, false);
                    else
                        v = inflater.inflate(R.layout.selection_grid_small_quotes, parent, false);

                    holder = new GridViewHolder(this);
                    holder.position = pos;

                    // Stamping pendingCount means that once the fragment changes it, every earlier
                    // cell fails the reuse check and is rebuilt.
                    holder.version = fragment.pendingCount;
                    holder.title = (TextView)v.findViewById(R.id.quote_title);
                    holder.description=(TextView)v.findViewById(R.id.quote_description);

                    v.setTag(holder);
                }

                View card = (v.findViewById(R.id.card_layout));
                if(card!=null)
                {
                    // The header hides its card_layout, if the layout has one, while the quote
                    // title and description stay visible.
                    card.setVisibility(View.INVISIBLE);
                }
                if(!fragment.hostedByActivity) {
                    ImageView open_quote = (ImageView) v.findViewById(R.id.quote_open);
                    if (open_quote != null)
                        open_quote.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                }

                // The header can take focus but is neither clickable nor enabled.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                v.setClickable(false);
                v.setEnabled(false);
                if (holder.title != null) {
                    holder.title.setText(fragment.getHostContext().getResources().getString(R.string.megaphone_fx));
                    // Selecting the title lets it scroll as a marquee if its layout ellipsizes
                    // that way.
                    holder.title.setSelected(true);
                }
                if(holder.description!=null)
                {
                    holder.description.setText(fragment.getHostContext().getResources().getString(R.string.megaphonefx_description));
                }




            }
            catch(Exception e)
            {
                SbxLog.logWarning("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }
        else if ( pos == fragment.separatorPosition+1) {

            try {
                // Spacer cell: a matching recycled view is returned untouched; otherwise a
                // card-sized item layout is inflated and hidden.
                if((v!=null) && (v.getTag() != null) && (((GridViewHolder) v.getTag()).position == pos )&& (((GridViewHolder) v.getTag()).version == fragment.pendingCount ))
                {
                }
                else
                {
                    if(!fragment.hostedByActivity)
                        v = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    else
                        v = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    if(v!=null) {
                        View item_card = (v.findViewById(R.id.item_card));
                        if(item_card!=null) {
                            // The card is fixed to fragment.itemWidth and centred at the top, the
                            // same sizing the card cells get.
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

                            if (params != null) {
                                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                item_card.setLayoutParams(params);
                            }
                        }
                    }
                    holder = new GridViewHolder(this);
                    holder.position = pos;
                    holder.version = fragment.pendingCount;

                    v.setTag(holder);
                    // INVISIBLE rather than GONE keeps the cell's space in the grid.
                    v.setVisibility(View.INVISIBLE);
                }
            }
            catch(Exception e)
            {
                SbxLog.logWarning("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }


        }
        else if(new_pos>=0 && new_pos < MorphVoiceCards.getCount()){
            try{
                if((v!=null) && (v.getTag() != null) && (((GridViewHolder) v.getTag()).position == pos )&& (((GridViewHolder) v.getTag()).version == fragment.pendingCount ))
                {
                    holder = (GridViewHolder) v.getTag();
                }
                else
                {
                    if(!fragment.hostedByActivity)
                        v = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    else
                        v = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    if(v!=null) {
                        View item_card = (v.findViewById(R.id.item_card));
                        if(item_card!=null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

                            if (params != null) {
                                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                item_card.setLayoutParams(params);
                            }
                        }
                    }

                    holder = new GridViewHolder(this);
                    holder.position = pos;
                    holder.version = fragment.pendingCount;
                    holder.title = (TextView)v.findViewById(R.id.item_title);
                    holder.icon = (ImageView)v.findViewById(R.id.item_icon);
                    holder.text=(TextView)v.findViewById(R.id.item_text);
                    holder.description=(TextView)v.findViewById(R.id.item_description);
                    holder.description2=(TextView)v.findViewById(R.id.item_description2);
                    holder.imageText1 = (TextView)v.findViewById(R.id.item_imagetext1);
                    holder.imageText2 = (TextView)v.findViewById(R.id.item_imagetext2);
                    v.setTag(holder);
                }
                // Content is bound on both reuse and fresh inflation, so a recycled card still
                // shows current data and selection.
                if(holder!=null)
                {
                    if (holder.icon != null)
                        holder.icon.setImageResource(MorphVoiceCards.thumbs.get(new_pos));
                    if (holder.title != null)
                        holder.title.setText(fragment.getHostContext().getResources().getString(R.string.megaphone_fx).toUpperCase());
                    if(holder.text!=null)
                    {
                        holder.text.setText(MorphVoiceCards.titles.get(new_pos));

                    }
                    if (holder.description != null) {
                        holder.description.setText(MorphVoiceCards.descriptions.get(new_pos));
                    }
                    // While DeviceManager reports an animation, the selected state is left as it
                    // was; a freshly inflated card keeps its default.
                    if(holder.text!=null && !DeviceManager.isAnimating())
                    {
                        // Compares the card index new_pos, not the grid position, with
                        // fragment.selectedPosition.
                        if(new_pos == fragment.selectedPosition)
                            holder.text.setSelected(true);
                        else
                            holder.text.setSelected(false);
                    }
                }

            }
            catch(Exception e)
            {
                SbxLog.logWarning("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }
        else {
            // Filler for any position that is neither header, spacer nor inside the card lists; it
            // is built and hidden like the spacer.
            try {
                if ((v != null) && (v.getTag() != null) && (((GridViewHolder) v.getTag()).position == pos) && (((GridViewHolder) v.getTag()).version == fragment.pendingCount)) {
                } else {
                    if (!fragment.hostedByActivity)
                        v = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    else
                        v = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    if (v != null) {
                        View item_card = (v.findViewById(R.id.item_card));
                        if (item_card != null) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);

                            if (params != null) {
                                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                item_card.setLayoutParams(params);
                            }
                        }
                    }
                    holder = new GridViewHolder(this);
                    holder.position = pos;
                    holder.version = fragment.pendingCount;

                    v.setTag(holder);
                    v.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                SbxLog.logWarning("SbxConsole.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }

        }
            // Returns the reused or newly inflated view; after a caught exception this is whatever
            // v held when it was thrown.
            return v;

        }

}
