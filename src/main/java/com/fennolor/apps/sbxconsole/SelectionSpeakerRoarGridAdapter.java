/*
 * Lays out the Roar voice-effect cards for SelectionSpeakerRoarFragment's grid, inserting a header
 * cell and an invisible placeholder at the fragment's separatorPosition. getCount pads the item
 * count through roundToColumns. getView maps each grid position to one of four cell kinds: the
 * header at separatorPosition, the placeholder just after it, a RoarCards card at the shifted
 * index posRoar, and invisible filler for everything else. Each kind inflates its own layout,
 * popup or activity variant chosen by hostedInActivity, and caches a GridViewHolder keyed by
 * position and fragment.reservedCount. A recycled view is therefore reused only for the position
 * it was built for.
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

// Adapter used for Roar grid view to display items in the grid view.
class SelectionSpeakerRoarGridAdapter extends BaseAdapter {

    /**
     * Source of the layout state read on every bind (separatorPosition, columnWidth,
     * reservedCount, selectedPosition, hostedInActivity), so changes there take effect on the next
     * getView call.
     */
    final SelectionSpeakerRoarFragment fragment;

    /**
     * Obtained once in the constructor and shared by all four cell kinds.
     */
    private LayoutInflater inflater;

    /**
     * The fragment must already have a host context when the adapter is built, since the inflater
     * is fetched here.
     */
    SelectionSpeakerRoarGridAdapter(SelectionSpeakerRoarFragment fragment){

        this.fragment = fragment;
        inflater = (LayoutInflater)fragment.hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // The count is rounded by roundToColumns rather than taken as itemCount. Extra positions
        // past the Roar cards fall through to the last branch of getView and are drawn as
        // invisible cells.
        return fragment.roundToColumns(fragment.itemCount);
    }

    @Override
    public Object getItem(int position) {

        // The item and its id are both the raw grid position, header and filler cells included, so
        // they do not identify a card.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position reports enabled, the header too; the header instead calls
        // setEnabled(false) on its own view.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // These start null and are filled only by the branch that handles this position.
        GridViewHolder viewHolder = null;
        View itemCard = null;
        FrameLayout.LayoutParams itemCardParms = null;
        // Positions before the header map straight to card indexes. For example, with
        // separatorPosition 4, positions 0-3 show cards 0-3, 4 is the header, 5 is the
        // placeholder, and position 6 shows card 4.
        int posRoar = position;

        // Skip the header item and its placeholder when indexing the Roar cards.
        if(position >= fragment.separatorPosition + 2)
            posRoar -= 2;

        // The header and placeholder tests come before the card range test, so posRoar is never
        // used at those two positions even though it holds a valid-looking index. With
        // separatorPosition 4, position 5 keeps posRoar 5 but is caught as the placeholder. If
        // separatorPosition is at or past getCount, no header appears and every position maps
        // straight to a card.
        if(position == fragment.separatorPosition) { // Header item showing the Roar title and description.
            try {
                // A recycled view is kept only when its holder was built for this exact position
                // and the same fragment.reservedCount. Any other view is replaced, so a change of
                // reservedCount forces every cell to re-inflate.
                if(null == convertView
                        || null == convertView.getTag()
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).position != position)
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).version != fragment.reservedCount)
                        ){

                    // Not hosted in an activity selects the popup variants of each layout.
                    if(false == fragment.hostedInActivity)
                        convertView = inflater.inflate(R.layout.popup_selection_grid_quotes, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.selection_grid_quotes, parent, false);
                    // The header holder keeps only title and description; its icon and other view
                    // fields are not looked up here.
                    viewHolder = new GridViewHolder(this);
                    viewHolder.position = position;
                    viewHolder.version = fragment.reservedCount;

                    viewHolder.title = ((TextView)convertView.findViewById(R.id.quote_title));
                    viewHolder.description = ((TextView)convertView.findViewById(R.id.quote_description));

                    convertView.setTag(viewHolder);
                }

                // The card area of the header layout is hidden so only the title and description
                // text show.
                View cardView = convertView.findViewById(R.id.card_layout);
                // The null check lets the header layout omit card_layout without failing.
                if(null != cardView)
                    cardView.setVisibility(View.INVISIBLE);

                // Only the popup variant sets the quote_open image here; the activity layout's
                // image is left as inflated.
                if(false == fragment.hostedInActivity) {
                	ImageView imageView = (ImageView) convertView.findViewById(R.id.quote_open);
                	if(null != imageView)
                		imageView.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                }

                // The header view can take focus but is disabled and not clickable, so tapping it
                // selects nothing.
                convertView.setFocusable(true);
                convertView.setFocusableInTouchMode(true);
                convertView.setClickable(false);
                convertView.setEnabled(false);

                // The holder is read back from the tag so freshly inflated and reused views are
                // bound by the same code. The text is reset on every call.
                viewHolder = (GridViewHolder)convertView.getTag();
                if(null != viewHolder){

                    if(null != viewHolder.title){
                        // Unlike card cells, the header shows the roar string in its original case
                        // and keeps the title selected on every bind.
                        String strTitle = fragment.hostContext().getResources().getString(R.string.roar);
                        viewHolder.title.setText(strTitle);
                        viewHolder.title.setSelected(true);
                    }
                    if(null != viewHolder.description){
                    	String strDescription = fragment.hostContext().getResources().getString(R.string.speaker_roar_description);
                    	viewHolder.description.setText(strDescription);
                    }
                }
            }
            catch (Exception e){

                // Any exception, including a ClassCastException from a tag of another type, is
                // only logged. The method then returns convertView in whatever state it reached.
                SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        else if(position == fragment.separatorPosition + 1){ // Invisible placeholder filling the grid column next to the header.
            // The placeholder keeps no bound views, so a reused placeholder needs no rebinding
            // once it passes the reuse test.
            try {

                if(null == convertView
                        || null == convertView.getTag()
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).position != position)
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).version != fragment.reservedCount)
                        ){
                    if(false == fragment.hostedInActivity)
                        convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);

                    if(null != convertView){

                        itemCard = convertView.findViewById(R.id.item_card);
                        if(null != itemCard){

                            // Width is fixed to fragment.columnWidth so the placeholder takes the
                            // same space as a card cell.
                            itemCardParms = new FrameLayout.LayoutParams(fragment.columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if(null != itemCardParms){
                                // Within the FrameLayout parent, this gravity pins the card to the
                                // top and centers it horizontally in the cell.
                                itemCardParms.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                itemCard.setLayoutParams(itemCardParms);
                            }
                        }
                    }
                    // Placeholder and filler holders record only position and version, which is
                    // all the reuse test reads.
                    viewHolder = new GridViewHolder(this);
                    viewHolder.position = position;
                    viewHolder.version = fragment.reservedCount;

                    convertView.setTag(viewHolder);
                    // Visibility is set only at inflation. It persists because this view is reused
                    // only for this same position.
                    convertView.setVisibility(View.INVISIBLE);
                }

            }
            catch (Exception e){

                SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        else if(posRoar >= 0 && posRoar < RoarCards.getCount()) {

            try {

                if (null == convertView
                        || null == convertView.getTag()
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).position != position)
                        || (null != convertView.getTag() && ((GridViewHolder) convertView.getTag()).version != fragment.reservedCount)
                        ){

                    // Cards share the item layout with the placeholder and filler, but reuse is
                    // keyed to position, so a view never moves between these kinds.
                    if(false == fragment.hostedInActivity)
                        convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);

                    if(null != convertView){

                        itemCard = convertView.findViewById(R.id.item_card);

                        if(null != itemCard){
                            // The width comes from fragment.columnWidth at inflation only. A later
                            // columnWidth change reaches existing cells only through re-inflation,
                            // for example when reservedCount changes.
                            itemCardParms = new FrameLayout.LayoutParams(fragment.columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if(null != itemCardParms){
                                itemCardParms.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                itemCard.setLayoutParams(itemCardParms);
                            }
                        }
                    }

                    viewHolder = new GridViewHolder(this);
                    viewHolder.position = position;
                    viewHolder.version = fragment.reservedCount;

                    // The holder caches every text and image view of the item layout once, so the
                    // binding below needs no further view lookups.
                    viewHolder.title = ((TextView)convertView.findViewById(R.id.item_title));
                    viewHolder.icon = ((ImageView)convertView.findViewById(R.id.item_icon));
                    viewHolder.text = ((TextView)convertView.findViewById(R.id.item_text));
                    viewHolder.description = ((TextView)convertView.findViewById(R.id.item_description));
                    viewHolder.description2 = ((TextView)convertView.findViewById(R.id.item_description2));
                    viewHolder.imageText1 = ((TextView)convertView.findViewById(R.id.item_imagetext1));
                    viewHolder.imageText2 = ((TextView)convertView.findViewById(R.id.item_imagetext2));

                    convertView.setTag(viewHolder);
                }

                // As in the header branch, new and reused views are bound through the tag-held
                // holder, so every card field is rewritten on each call and a card view never
                // shows stale text.
                viewHolder = (GridViewHolder)convertView.getTag();
                if(null != viewHolder){

                    // thumbs, titles and descriptions are all indexed by posRoar, not by grid
                    // position.
                    if(null != viewHolder.icon)
                        viewHolder.icon.setImageResource(RoarCards.thumbs.get(posRoar));
                    if(null != viewHolder.title){
                        // The card title is the same roar string for every card, uppercased; only
                        // the icon, text and description vary per card.
                        String strTitle = fragment.hostContext().getResources().getString(R.string.roar);
                        viewHolder.title.setText(strTitle.toUpperCase());
                    }

                    if(null != viewHolder.text)
                        viewHolder.text.setText(RoarCards.titles.get(posRoar));
                    if(null != viewHolder.description)
                        viewHolder.description.setText(RoarCards.descriptions.get(posRoar));

                    // While DeviceManager reports an animation, the selected state is left as it
                    // was rather than recomputed.
                    if(null != viewHolder.text && false == DeviceManager.isAnimating()){

                        // selectedPosition is compared with the card index, so it is in card
                        // numbering, not grid numbering.
                        if(posRoar == fragment.selectedPosition)
                            viewHolder.text.setSelected(true);
                        else
                            viewHolder.text.setSelected(false);
                    }
                }
            }
            catch (Exception e){

                // A failure leaves the card partly bound; it is logged and the view is still
                // returned.
                SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        else {

            // Reached for positions past the last card, which include the padding added by
            // roundToColumns.
            try {

                if(null == convertView
                        || null == convertView.getTag()
                        || (null != convertView.getTag() && ((GridViewHolder)convertView.getTag()).position != position)
                        || (null != convertView.getTag() && ((GridViewHolder)convertView.getTag()).version != fragment.reservedCount)
                        ){
                    // Filler cells past the cards use the item layout at columnWidth and are
                    // hidden, keeping the last grid row evenly sized.
                    if(false == fragment.hostedInActivity)
                        convertView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
                    else
                        convertView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);

                    if(null != convertView){
                        View cardView = convertView.findViewById(R.id.item_card);
                        if(null != cardView){

                            itemCardParms = new FrameLayout.LayoutParams(fragment.columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if(null != itemCardParms){
                                itemCardParms.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                cardView.setLayoutParams(itemCardParms);
                            }
                        }
                    }

                    viewHolder = new GridViewHolder(this);
                    viewHolder.position = position;
                    viewHolder.version = fragment.reservedCount;

                    convertView.setTag(viewHolder);
                    // Hidden only at inflation; reuse is limited to the same position, so the view
                    // stays invisible.
                    convertView.setVisibility(View.INVISIBLE);
                }

            }
            catch (Exception e){

                SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[getView] Exception - " + e);
                e.printStackTrace();
            }
        }

        // Every branch hands back the same convertView variable, whether it was reused or freshly
        // inflated in that branch.
        return convertView;
    }
}
