/*
 * Supplies the cells of the voice effect grid, turning each grid position into one of four kinds
 * of cell: a quote header, a hidden spacer after it, an invisible filler, or a card bound from
 * VoiceFxCards' thumbnail, title and description lists. getCount takes the total from the
 * fragment's alignDividerPosition, and getView maps a grid position to a card index by skipping
 * the two slots at and after dividerPosition. Every cell carries a GridViewHolder tag holding its
 * position and the fragment's lastIndex, and a recycled view is reused only when both still match.
 * Each cell picks its popup or activity layout variant from isHostedByActivity.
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

////////////////////////////////////////////////////////////////////////////
class VoiceEffectSelectionGridAdapter extends BaseAdapter
{
    /**
     * Adapts the voice effect cards to the grid. The quote header sits at fragment.dividerPosition
     * and a hidden row at dividerPosition+1. Every later grid position is two ahead of the card
     * index it shows.
     */
    final VoiceEffectSelectionFragment fragment;
    /**
     * Created once in the constructor and used for every inflation in getView.
     */
    private LayoutInflater inflater;

    ////////////////////////////////////////////////////////////////////////////
    VoiceEffectSelectionGridAdapter(VoiceEffectSelectionFragment fragment)
    {
        // The adapter keeps no copies of the fragment's dividerPosition, itemCount, itemWidth,
        // lastIndex, selectedPosition or isHostedByActivity. It reads them on each call, so
        // changes show on the next getView.
        this.fragment = fragment;
        // The inflater comes from the fragment's host context, so inflated rows use that context's
        // resources and theme.
        inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public int getCount()
    {
        int result = 0;

        // The count is whatever alignDividerPosition returns for itemCount, not itemCount itself.
        // Any extra slots map outside the card range in getView and are drawn as invisible
        // fillers.
        int totalItemCount = fragment.alignDividerPosition(fragment.itemCount);
        result = totalItemCount;

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public Object getItem(int position)
    {
        // Items are identified only by their position. Neither getItem nor getItemId looks up card
        // data.
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public long getItemId(int position)
    {
        // Ids equal positions, so they do not stay with a card when the layout shifts.
        // BaseAdapter's default hasStableIds of false is consistent with that.
        return position;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isEnabled(int position)
    {
        // Every position reports enabled, including the header, spacer and fillers. The header
        // instead disables its own view inside getView.
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // For example, with dividerPosition = 3, positions 0..2 show cards 0..2, positions 3 and 4
        // are the header and hidden row, and position 5 shows card 3.
        View rowView = null;
        // Positions after the quote header and its hidden neighbour are shifted back by two
        int quotePosition = (position >= (fragment.dividerPosition+2))? (position-2) : position;

        // The branch order matters. The header and the hidden row are tested first, so only the
        // remaining positions ever use quotePosition as a card index.
        if (position == fragment.dividerPosition)  // Quote header
        {
            // Each branch has its own try, so a failure while building one kind of cell is logged
            // and that cell returns whatever rowView held, while other positions are unaffected.
            try
            {
                GridViewHolder holder;
                rowView = convertView;

                // A recycled row is reused only when its holder has the same position and the same
                // fragment.lastIndex. Any change to lastIndex therefore forces every row to be
                // inflated again.
                if ((rowView == null)
                    || (rowView.getTag() == null)
                    || ((GridViewHolder)rowView.getTag()).position != position
                    || ((GridViewHolder)rowView.getTag()).version      != fragment.lastIndex
                    )
                {
                    // Popup layouts are used when the fragment is not hosted by an activity. Every
                    // branch below follows the same rule.
                    if (!fragment.isHostedByActivity)
                    {
                        rowView = inflater.inflate(R.layout.popup_selection_grid_small_quotes, parent, false);
                    }
                    else
                    {
                        rowView = inflater.inflate(R.layout.selection_grid_small_quotes, parent, false);
                    }

                    // Stamping position and lastIndex here is what the reuse check above compares
                    // on the next call for this position.
                    holder = new GridViewHolder(this);
                    holder.position = position;
                    holder.version = fragment.lastIndex;
                    // These lookups return null if the header layout lacks the ids, and the
                    // setters below test for that before use.
                    holder.title = (TextView) rowView.findViewById(R.id.quote_title);
                    holder.description = (TextView) rowView.findViewById(R.id.quote_description);
                    rowView.setTag(holder);
                }
                else
                {
                    // A reused header keeps its holder, but its visibility, flags and texts are
                    // still reapplied below on every bind.
                    holder = (GridViewHolder)rowView.getTag();
                }

                // The header layout's card is hidden, and only the title and description stay
                // visible.
                View cardView = rowView.findViewById(R.id.card_layout);
                if (cardView != null)
                {
                    // INVISIBLE keeps the card's space inside the header, so the header cell keeps
                    // its full size.
                    cardView.setVisibility(View.INVISIBLE);
                }

                if (!fragment.isHostedByActivity)
                {
                    // Only the popup variant swaps in a different open-quote image. The activity
                    // layout keeps the image its XML declares.
                    ImageView quoteOpenImage = (ImageView)rowView.findViewById(R.id.quote_open);
                    if (quoteOpenImage != null)
                    {
                        quoteOpenImage.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                    }
                }

                // The header can take focus but is neither clickable nor enabled, so focus can
                // land on it while taps do nothing.
                rowView.setFocusable(true);
                rowView.setFocusableInTouchMode(true);

                rowView.setClickable(false);
                // These flags are reapplied on each bind, so a reused header view always ends up
                // focusable but neither clickable nor enabled.
                rowView.setEnabled(false);

                if (holder.title != null)
                {
                    holder.title.setText(fragment.getHostContext().getResources().getString(R.string.voice_fx));
                    // A TextView with marquee ellipsizing scrolls only while selected, so this
                    // takes effect if the layout sets that mode.
                    holder.title.setSelected(true);
                }

                if (holder.description != null)
                {
                    holder.description.setText(fragment.getHostContext().getResources().getString(R.string.voicefx_description));
                }
            }
            catch (Exception e)
            {
                // On any exception, including a tag of another holder type failing the cast, the
                // method returns rowView as it stood when the exception was thrown.
                SbxLog.logWarning("SbxConsole.VoiceEffectSelectionFragment", "[getView] Exception - "+e);
                // The stack trace is printed in addition to the warning log, and getView still
                // returns normally.
                e.printStackTrace();
            }
        }
        else if (position == (fragment.dividerPosition+1))
        {
            try
            {
                // This hidden row is inflated from the same item layout as real cards, so it takes
                // up the same cell space.
                rowView = convertView;
                // A convertView from any other position fails the position comparison, so the
                // spacer is never built from the header's or a card's view.
                if ((rowView == null)
                    || (rowView.getTag() == null)
                    || ((GridViewHolder)rowView.getTag()).position != position
                    || ((GridViewHolder)rowView.getTag()).version      != fragment.lastIndex
                    )
                {
                    if (!fragment.isHostedByActivity)
                    {
                        rowView = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    }
                    else
                    {
                        rowView = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    }

                    if (rowView != null)
                    {
                        View itemCardView = (View)rowView.findViewById(R.id.item_card);
    
                        if (itemCardView != null)
                        {
                            // The card is given the fragment's item width and centred at the top
                            // of its cell, matching the real cards.
                            FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        
                            if (cardLayoutParams != null)
                            {
                                cardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCardView.setLayoutParams(cardLayoutParams);
                            }
                        }    
                    }

                    // The spacer holder stores only position and version. No text or image fields
                    // are looked up because nothing is bound.
                    GridViewHolder holder = new GridViewHolder(this);
                    holder.position = position;
                    holder.version = fragment.lastIndex;
                    rowView.setTag(holder);

                    // Visibility is set only when the row is inflated. A reused row passed the
                    // position and key check, so it is already this same invisible row.
                    rowView.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed, so the spacer slot may come back as an
                // unprepared view or null.
                SbxLog.logWarning("SbxConsole.VoiceEffectSelectionFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }
        else if ((quotePosition < 0) || (quotePosition >= VoiceFxCards.getCount()))  // hidden filler item
        {
            // Example: if VoiceFxCards.getCount() is 10 and getCount returns 14 with
            // dividerPosition 3, positions 12 and 13 give quotePosition 10 and 11 and land here as
            // fillers.
            try
            {
                // Fillers cover every quotePosition outside 0..VoiceFxCards.getCount()-1,
                // including positions that run past the end of the card lists.
                rowView = convertView;
                if ((rowView == null)
                    || (rowView.getTag() == null)
                    || ((GridViewHolder)rowView.getTag()).position != position
                    || ((GridViewHolder)rowView.getTag()).version      != fragment.lastIndex
                    )
                {
                    if (!fragment.isHostedByActivity)
                    {
                        rowView = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    }
                    else
                    {
                        rowView = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    }

                    if (rowView != null)
                    {
                        View itemCardView = (View)rowView.findViewById(R.id.item_card);              
                        if (itemCardView != null)
                        {
                            // Fillers get the same width and gravity as real cards, so a filler
                            // cell measures like the cells beside it.
                            FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);                        
                            if (cardLayoutParams != null)
                            {
                                cardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCardView.setLayoutParams(cardLayoutParams);
                            }
                        }    
                    }

                    GridViewHolder holder = new GridViewHolder(this);
                    holder.position = position;
                    holder.version = fragment.lastIndex;
                    // The holder is stamped like the others, so a filler view is reused only for
                    // the same position under the same lastIndex.
                    rowView.setTag(holder);

                    // INVISIBLE rather than GONE keeps the filler's space in the layout, so
                    // neighbouring cells stay aligned.
                    rowView.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed, so a filler slot may come back as an
                // unprepared view or null.
                SbxLog.logWarning("SbxConsole.VoiceEffectSelectionFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }
        else  // regular effect item
        {
            try
            {
                GridViewHolder holder = null;
                rowView = convertView;

                // A convertView left over from the header, spacer or a filler carries another
                // position, so it fails this check. A card layout is then inflated rather than
                // reusing a view that lacks the card's cached fields.
                if ((rowView == null)
                    || (rowView.getTag() == null)
                    || ((GridViewHolder)rowView.getTag()).position != position
                    || ((GridViewHolder)rowView.getTag()).version      != fragment.lastIndex
                    )
                {
                    if (!fragment.isHostedByActivity)
                    {
                        rowView = inflater.inflate(R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    }
                    else
                    {
                        rowView = inflater.inflate(R.layout.selection_grid_vertical_small_item, parent, false);
                    }

                    if (rowView != null)
                    {
                        View itemCardView = (View)rowView.findViewById(R.id.item_card);
    
                        if (itemCardView != null)
                        {
                            FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                        
                            if (cardLayoutParams != null)
                            {
                                cardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCardView.setLayoutParams(cardLayoutParams);
                            }
                        }    
                    }

                    holder = new GridViewHolder(this);
                    holder.position = position;
                    holder.version = fragment.lastIndex;
    
                    // Each child view is found once here and cached in the holder, so later binds
                    // of a reused view skip findViewById.
                    holder.title = (TextView)rowView.findViewById(R.id.item_title);
                    holder.icon = (ImageView)rowView.findViewById(R.id.item_icon);
                    holder.text = (TextView)rowView.findViewById(R.id.item_text);
                    holder.description = (TextView)rowView.findViewById(R.id.item_description);
                    holder.description2 = (TextView)rowView.findViewById(R.id.item_description2);
                    holder.imageText1 = (TextView)rowView.findViewById(R.id.item_imagetext1);
                    holder.imageText2 = (TextView)rowView.findViewById(R.id.item_imagetext2);
                    rowView.setTag(holder);
                }
                else
                {
                    // A tag of a different class makes this cast throw, and the catch below then
                    // returns the view unbound.
                    holder = (GridViewHolder)rowView.getTag();
                }

                if (holder != null)
                {
                    if (holder.icon != null)
                    {
                        // quotePosition is within the card range here because the filler branch
                        // caught every value outside it. thumbIds, titles and descriptions are all
                        // indexed by that same value.
                        holder.icon.setImageResource(VoiceFxCards.thumbIds.get(quotePosition));
                    }
    
                    if (holder.title != null)
                    {
                        // The card heading is the voice FX string upper-cased, while the quote
                        // header shows it unchanged.
                        holder.title.setText(fragment.getHostContext().getResources().getString(R.string.voice_fx).toUpperCase());
                    }

                    if (holder.text != null)
                    {
                        holder.text.setText(VoiceFxCards.titles.get(quotePosition));
                    }
    
                    if (holder.description != null)
                    {
                        holder.description.setText(VoiceFxCards.descriptions.get(quotePosition));
                    }
    
                    // While an animation runs, the text's selected state is left as it was. It is
                    // compared with selectedPosition as a card index, not as a grid position.
                    if (holder.text != null
                        && DeviceManager.isAnimating() == false)
                    {
                        // Example: with dividerPosition 3 and selectedPosition 3, grid position 5
                        // maps to card 3 and is selected, while grid position 3, the header, never
                        // reaches this test.
                        if (quotePosition == fragment.selectedPosition)
                        {
                            holder.text.setSelected(true);
                        }
                        else
                        {
                            // Clearing the other cards matters because a reused view can still
                            // carry the selected state from its last bind.
                            holder.text.setSelected(false);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Failures are logged and swallowed, so a card may be returned partly bound if an
                // index or resource lookup throws.
                SbxLog.logWarning("SbxConsole.VoiceEffectSelectionFragment", "[getView] Exception - "+e);
                e.printStackTrace();
            }
        }

        // This is null if inflation never happened before an exception.
        return rowView;
    }

///////////////////////////////////////////////////////////////////////////////
}
