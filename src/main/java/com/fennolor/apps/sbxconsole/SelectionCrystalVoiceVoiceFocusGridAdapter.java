/*
 * Feeds a grid of voice-focus cells by deciding, for each grid position, whether it gets the quote
 * header, the hidden spacer, a card bound from OmniFocusCards2 or an invisible filler. getCount
 * leaves the cell total to the fragment. getView turns a grid position into a card index by
 * stepping over the two non-card cells after sectionStart. No state is kept here apart from the
 * inflater: sectionStart, itemCount, itemWidth, selectedPosition, layoutVersion and
 * hostedByActivity are read from the fragment on every call, so changes to them show only when the
 * grid asks for its views again.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid adapter for the voice-focus selection. It shows one quote row at sectionStart, an invisible
 * spacer at sectionStart + 1, then the cards from OmniFocusCards2. Every other cell is an
 * invisible placeholder. Views are cached per position, so a recycled view is reused only by the
 * position that created it.
 */
class SelectionCrystalVoiceVoiceFocusGridAdapter
extends BaseAdapter
{
    /**
     * Source of every value that shapes the grid. Because it is read live rather than copied, the
     * adapter always follows the fragment's current state.
     */
    final SelectionCrystalVoiceVoiceFocusFragment fragment;
    /**
     * Obtained once in the constructor from the fragment's host context and used for every
     * inflation afterwards.
     */
    private LayoutInflater inflater;
    
    SelectionCrystalVoiceVoiceFocusGridAdapter(final SelectionCrystalVoiceVoiceFocusFragment fragment) {
        this.fragment = fragment;
        // getHostContext must return a usable context when the adapter is built, since the
        // inflater is looked up here and never refreshed.
        this.inflater = (LayoutInflater)fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * The count comes from alignToColumns rather than itemCount, so it can include trailing cells
     * with no card. Those cells are drawn by the placeholder branch at the end of getView.
     */
    public int getCount() {
        return this.fragment.alignToColumns(this.fragment.itemCount);
    }
    
    /**
     * The item is just the position boxed as an Integer, so callers get no card data from it and
     * must map positions to cards themselves.
     */
    public Object getItem(final int n) {
        return n;
    }
    
    /**
     * The id equals the grid position, so it names a slot in the grid and not a particular card.
     */
    public long getItemId(final int n) {
        return n;
    }
    
    /**
     * Returns either the convertView it was given or a newly inflated view. Inflation passes the
     * grid as parent with attachToRoot false, so the root's layout attributes are resolved against
     * the grid while the grid itself adds the view.
     */
    public View getView(int position, View inflate, ViewGroup viewGroup) {
        // The quote row and the hidden row after it are not cards, so card indices skip them
        int index;
        // Example: with sectionStart 3, positions 0 to 2 map to cards 0 to 2, and position 5 maps
        // to card 3. Positions before the section are not shifted.
        if (position >= this.fragment.sectionStart + 2) {
            // Positions from sectionStart + 2 onward are shifted back by two so the card list
            // stays contiguous.
            index = position - 2;
        }
        else {
            index = position;
        }
        // The quote and spacer checks must come before the card-range check. At those two
        // positions index equals position, which can fall inside the card range and would
        // otherwise bind a card there.
        if (position == this.fragment.sectionStart) {
            try {
                GridViewHolder selectionGridViewHolder;
                // Reuse needs both the same position and the same generation, so changing
                // fragment.layoutVersion forces every cell to be inflated again. Any tag on a
                // convertView is assumed to be a GridViewHolder.
                if (inflate != null && inflate.getTag() != null && ((GridViewHolder)inflate.getTag()).position == position && ((GridViewHolder)inflate.getTag()).version == this.fragment.layoutVersion) {
                    selectionGridViewHolder = (GridViewHolder)inflate.getTag();
                }
                else {
                    // The popup layouts are used whenever the fragment is not hosted by an
                    // activity. The same choice is repeated in every branch.
                    if (!this.fragment.hostedByActivity) {
                        inflate = this.inflater.inflate(R.layout.popup_selection_grid_quotes, viewGroup, false);
                    }
                    else {
                        inflate = this.inflater.inflate(R.layout.selection_grid_quotes, viewGroup, false);
                    }
                    selectionGridViewHolder = new GridViewHolder(this);
                    selectionGridViewHolder.position = position;
                    selectionGridViewHolder.version = this.fragment.layoutVersion;
                    selectionGridViewHolder.title = (TextView)inflate.findViewById(R.id.quote_title);
                    selectionGridViewHolder.description = (TextView)inflate.findViewById(R.id.quote_description);
                    inflate.setTag((Object)selectionGridViewHolder);
                }
                // This lookup runs on every call, reused or new, so the card frame is hidden even
                // on a reused view.
                View viewById = inflate.findViewById(R.id.card_layout);
                if (viewById != null) {
                    // 4 is View.INVISIBLE. The card frame keeps its space in the cell but is not
                    // drawn, so only the quote text shows.
                    viewById.setVisibility(View.INVISIBLE);
                }
                if (!this.fragment.hostedByActivity) {
                    ImageView imageView = (ImageView)inflate.findViewById(R.id.quote_open);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                    }
                }
                // The quote row can take focus but is neither clickable nor enabled, so it does
                // not act as a selectable card.
                inflate.setFocusable(true);
                inflate.setFocusableInTouchMode(true);
                inflate.setClickable(false);
                inflate.setEnabled(false);
                if (selectionGridViewHolder != null) {
                    if (selectionGridViewHolder.title != null) {
                        // Title and description are set from resources on every call, not only on
                        // inflation, so a reused quote view is always bound again.
                        selectionGridViewHolder.title.setText((CharSequence)this.fragment.getHostContext().getResources().getString(R.string.voice_focus));
                        // Selecting the title lets it scroll as a marquee when its layout asks for
                        // one.
                        selectionGridViewHolder.title.setSelected(true);
                    }
                    if (selectionGridViewHolder.description != null) {
                        selectionGridViewHolder.description.setText((CharSequence)this.fragment.getHostContext().getResources().getString(R.string.voice_voicefocus_description));
                    }
                }
            }
            catch (Exception ex) {
                // If any step throws, the failure is logged under the fragment's tag and the
                // method still returns whatever view inflate holds at that point. That may be the
                // unbound convertView or a freshly inflated view.
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceVoiceFocusFragment", "[getView] Exception - " + ex);
                ex.printStackTrace();
            }
        }
        else if (position == this.fragment.sectionStart + 1) {
            // Uses the same reuse test as the quote branch, but here it only decides whether to
            // build a new view, since nothing is bound afterwards.
            try {
                // The spacer holds no child views, so a reusable view needs no binding and is
                // returned as is.
                if (inflate == null || inflate.getTag() == null || ((GridViewHolder)inflate.getTag()).position != position || ((GridViewHolder)inflate.getTag()).version != this.fragment.layoutVersion) {
                    if (!this.fragment.hostedByActivity) {
                        inflate = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewGroup, false);
                    }
                    else {
                        inflate = this.inflater.inflate(R.layout.selection_grid_vertical_item, viewGroup, false);
                    }
                    if (inflate != null) {
                        View viewById2 = inflate.findViewById(R.id.item_card);
                        if (viewById2 != null) {
                            // -2 is WRAP_CONTENT and gravity 49 is TOP | CENTER_HORIZONTAL, so the
                            // card takes the fragment's item width and sits centred at the top of
                            // the cell. The width is applied only when the view is inflated; a
                            // reused view keeps the width it was built with.
                            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams != null) {
                                layoutParams.gravity = 49;
                                viewById2.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
                            }
                        }
                    }
                    // The spacer's holder carries only position and version. Its only job is to
                    // pass the reuse test on later calls for this slot.
                    GridViewHolder selectionGridViewHolder2 = new GridViewHolder(this);
                    selectionGridViewHolder2.position = position;
                    selectionGridViewHolder2.version = this.fragment.layoutVersion;
                    inflate.setTag((Object)selectionGridViewHolder2);
                    // INVISIBLE rather than GONE, so the cell still occupies its grid slot and the
                    // columns stay aligned.
                    inflate.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception ex2) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceVoiceFocusFragment", "[getView] Exception - " + ex2);
                ex2.printStackTrace();
            }
        }
        else if (index >= 0 && index < OmniFocusCards2.getCount()) {
            try {
                GridViewHolder selectionGridViewHolder3;
                // Same test as the quote branch. A view built for another slot or an older
                // layoutVersion is dropped and a new one is inflated.
                if (inflate != null && inflate.getTag() != null && ((GridViewHolder)inflate.getTag()).position == position && ((GridViewHolder)inflate.getTag()).version == this.fragment.layoutVersion) {
                    selectionGridViewHolder3 = (GridViewHolder)inflate.getTag();
                }
                else {
                    // The same layout as the spacer is used, but here the card stays visible and
                    // its child views are bound below.
                    if (!this.fragment.hostedByActivity) {
                        inflate = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewGroup, false);
                    }
                    else {
                        inflate = this.inflater.inflate(R.layout.selection_grid_vertical_item, viewGroup, false);
                    }
                    if (inflate != null) {
                        View viewById3 = inflate.findViewById(R.id.item_card);
                        if (viewById3 != null) {
                            final FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(this.fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams3 != null) {
                                layoutParams3.gravity = 49;
                                viewById3.setLayoutParams((ViewGroup.LayoutParams)layoutParams3);
                            }
                        }
                    }
                    // The child views are looked up once, when the view is inflated, and cached in
                    // the holder. Later calls for this position skip the findViewById work.
                    selectionGridViewHolder3 = new GridViewHolder(this);
                    selectionGridViewHolder3.position = position;
                    selectionGridViewHolder3.version = this.fragment.layoutVersion;
                    selectionGridViewHolder3.title = (TextView)inflate.findViewById(R.id.item_title);
                    selectionGridViewHolder3.icon = (ImageView)inflate.findViewById(R.id.item_icon);
                    selectionGridViewHolder3.text = (TextView)inflate.findViewById(R.id.item_text);
                    selectionGridViewHolder3.description = (TextView)inflate.findViewById(R.id.item_description);
                    selectionGridViewHolder3.description2 = (TextView)inflate.findViewById(R.id.item_description2);
                    selectionGridViewHolder3.imageText1 = (TextView)inflate.findViewById(R.id.item_imagetext1);
                    selectionGridViewHolder3.imageText2 = (TextView)inflate.findViewById(R.id.item_imagetext2);
                    inflate.setTag((Object)selectionGridViewHolder3);
                }
                // Binding runs on every call, whether the view was reused or just inflated, so a
                // reused card always shows the current data for its index.
                if (selectionGridViewHolder3 != null) {
                    if (selectionGridViewHolder3.icon != null) {
                        // thumbs, titles and descriptions are read at the same card index, so all
                        // three lists must be at least OmniFocusCards2.getCount() long and in the
                        // same order.
                        selectionGridViewHolder3.icon.setImageResource((int)OmniFocusCards2.thumbs.get(index));
                    }
                    if (selectionGridViewHolder3.title != null) {
                        // Every card shows the same title string, turned to upper case with the
                        // default locale.
                        selectionGridViewHolder3.title.setText((CharSequence)this.fragment.getHostContext().getResources().getString(R.string.voice_focus).toUpperCase());
                    }
                    if (selectionGridViewHolder3.text != null) {
                        // The card's text line comes from titles, while the header title above is
                        // the fixed voice-focus string.
                        selectionGridViewHolder3.text.setText((CharSequence)OmniFocusCards2.titles.get(index));
                    }
                    if (selectionGridViewHolder3.description != null) {
                        selectionGridViewHolder3.description.setText((CharSequence)OmniFocusCards2.descriptions.get(index));
                    }
                    // While the device is animating, the selected state is left untouched and the
                    // view keeps whatever highlight it already had. selectedPosition is compared
                    // with the card index, not the grid position.
                    if (selectionGridViewHolder3.text != null && !DeviceManager.isAnimating()) {
                        // Example: with sectionStart 3 and selectedPosition 3, the highlight goes
                        // to the card at grid position 5.
                        if (index == this.fragment.selectedPosition) {
                            selectionGridViewHolder3.text.setSelected(true);
                        }
                        else {
                            selectionGridViewHolder3.text.setSelected(false);
                        }
                    }
                }
            }
            catch (Exception ex4) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceVoiceFocusFragment", "[getView] Exception - " + ex4);
                ex4.printStackTrace();
            }
        }
        else {
            // Filler cells pad the grid out to the count from getCount.
            try {
                // Reuse follows the same position-and-version rule as every other branch. A view
                // that matches is returned untouched.
                if (inflate == null || inflate.getTag() == null || ((GridViewHolder)inflate.getTag()).position != position || ((GridViewHolder)inflate.getTag()).version != this.fragment.layoutVersion) {
                    if (!this.fragment.hostedByActivity) {
                        inflate = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, viewGroup, false);
                    }
                    else {
                        inflate = this.inflater.inflate(R.layout.selection_grid_vertical_item, viewGroup, false);
                    }
                    if (inflate != null) {
                        View viewById4 = inflate.findViewById(R.id.item_card);
                        if (viewById4 != null) {
                            final FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(this.fragment.itemWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams4 != null) {
                                layoutParams4.gravity = 49;
                                viewById4.setLayoutParams((ViewGroup.LayoutParams)layoutParams4);
                            }
                        }
                    }
                    // The filler's holder, like the spacer's, exists only so later calls for this
                    // position can reuse the view.
                    GridViewHolder selectionGridViewHolder4 = new GridViewHolder(this);
                    selectionGridViewHolder4.position = position;
                    selectionGridViewHolder4.version = this.fragment.layoutVersion;
                    inflate.setTag((Object)selectionGridViewHolder4);
                    // Visibility is set only when the view is created. A reused view was built for
                    // this same slot and version, so it is already invisible.
                    inflate.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception ex6) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceVoiceFocusFragment", "[getView] Exception - " + ex6);
                ex6.printStackTrace();
            }
        }
        // Depending on the branch and on reuse, this can be the very convertView passed in, with
        // no change to it.
        return inflate;
    }
    
    /**
     * Every cell reports enabled, including the quote, spacer and placeholder cells. The quote
     * view is disabled on the view itself instead.
     */
    public boolean isEnabled(final int n) {
        // Answers true for any position, without checking it against getCount.
        return true;
    }
}
