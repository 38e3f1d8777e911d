/*
 * Builds the cells of a selection grid in which one quote cell and one invisible spacer cell sit
 * at fragment.quoteIndex and the next position, and every other in-range position shows a card
 * from OmniFocusCards. SelectionFragment supplies all shared state: the item count, the quote
 * index, the item width, the selected position, whether an activity hosts it, and lastIndex, which
 * every cell stores as a version stamp. Each branch of getView reuses convertView only when its
 * GridViewHolder tag matches both the position and that stamp, and otherwise inflates and tags a
 * new view. Card cells are then bound from the OmniFocusCards lists at the shifted index, while
 * any position outside the card range becomes an invisible placeholder.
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

/**
 * Grid View Adapter to populate grid view items
 * 
 */
class SelectionGridAdapter extends BaseAdapter {

    /**
     * Host fragment read on every getView call, so changes to its fields show up the next time the
     * grid asks for a cell.
     */
    final SelectionFragment fragment;
    /**
     * Obtained once from the fragment's host context, so that context must exist when the adapter
     * is built.
     */
    private LayoutInflater inflater;

    SelectionGridAdapter(SelectionFragment slctnFrgmntObj) {
        fragment = slctnFrgmntObj;
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The cell count is whatever padToColumnCount returns for itemCount. Any position beyond
        // the quote, spacer and card positions falls into the last branch of getView and is drawn
        // as an invisible cell.
        return fragment.padToColumnCount(fragment.itemCount);
    }

    @Override
    public Object getItem(int position) {
        // The position itself serves as the item, because getView reads its data straight from
        // OmniFocusCards and never calls this method.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every position reports enabled here; the quote cell turns off its own clicks inside
        // getView instead.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = convertView;

        // Two grid cells (the quote and its spacer) come before the card items
        int newPosition = position;
        // For example, with quoteIndex 3, positions 0 to 2 map to cards 0 to 2, 3 is the quote, 4
        // is the spacer and 5 maps to card 3. With quoteIndex 0, position 2 maps to card 0.
        if (position >= (fragment.quoteIndex + 2)) {
            newPosition = position - 2;
        }

        if (position == fragment.quoteIndex) {
            try {
                GridViewHolder gridViewHolderObj = null;

                // A recycled view is kept only if its tag is a holder stamped with this same
                // position and the current fragment.lastIndex. A different position, a missing tag
                // or a changed lastIndex forces a fresh inflate, so changing lastIndex rebuilds
                // every cell.
                if (cellView == null || (cellView != null && cellView.getTag() == null)
                        || (cellView != null && cellView.getTag() != null && (((GridViewHolder) cellView.getTag()).position != position || ((GridViewHolder) cellView
                        .getTag()).version != fragment.lastIndex))) {

                    // Activity-hosted and popup-hosted grids use separate layouts. The view is not
                    // attached to parent here because the grid adds it itself.
                    if (fragment.hostedByActivity) {
                        cellView = inflater.inflate(R.layout.selection_grid_quotes, parent, false/*true-add automatically*/);
                    } else {
                        cellView = inflater.inflate(R.layout.popup_selection_grid_quotes, parent, false/*true-add automatically*/);
                    }

                    gridViewHolderObj = new GridViewHolder(this);
                    gridViewHolderObj.position = position;
                    gridViewHolderObj.version = fragment.lastIndex;
                    gridViewHolderObj.title = (TextView) cellView.findViewById(R.id.quote_title);
                    gridViewHolderObj.description = (TextView) cellView.findViewById(R.id.quote_description);
                    cellView.setTag(gridViewHolderObj);
                } else {
                    gridViewHolderObj = (GridViewHolder) cellView.getTag();
                }

                // The card frame inside the quote layout is hidden, but it keeps taking up its
                // space in the layout.
                View quoteCardLayoutObj = (View) cellView.findViewById(R.id.card_layout);
                if (quoteCardLayoutObj != null)
                    quoteCardLayoutObj.setVisibility(View.INVISIBLE);

                // Only the popup layout gets its opening-quote image swapped. The activity layout
                // keeps whatever image its XML sets.
                if (!fragment.hostedByActivity) {
                    ImageView quoteOpenObj = (ImageView) cellView.findViewById(R.id.quote_open);
                    if (quoteOpenObj != null)
                        quoteOpenObj.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                }

                // The quote cell can still take focus from keys or touch, but disabling it below
                // means taps on it do nothing.
                cellView.setFocusable(true);
                cellView.setFocusableInTouchMode(true);

                cellView.setClickable(false);
                cellView.setEnabled(false);

                if (gridViewHolderObj != null) {

                    if (gridViewHolderObj.title != null) {
                        // Marking the title selected lets a TextView's marquee scroll run if the
                        // layout enables marquee ellipsizing.
                        gridViewHolderObj.title.setText(fragment.getHostContext().getResources().getString(R.string.mic_beam));
                        gridViewHolderObj.title.setSelected(true);
                    }

                    if (gridViewHolderObj.description != null)
                        gridViewHolderObj.description.setText(fragment.getHostContext().getResources().getString(R.string.voice_voicefocus_description));
                }

            } catch (Exception e) {
                // A failure while building the quote is logged and swallowed. The method then
                // returns whatever cellView holds at that point.
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceMicBeamFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        } else if (position == (fragment.quoteIndex + 1)) {
            // The spacer cell only reserves a grid slot. When a matching recycled view exists,
            // nothing is done and it stays as it was set up.
            try {
                GridViewHolder gridViewHolderObj = null;

                if (cellView == null || (cellView != null && cellView.getTag() == null)
                        || (cellView != null && cellView.getTag() != null && (((GridViewHolder) cellView.getTag()).position != position || ((GridViewHolder) cellView
                        .getTag()).version != fragment.lastIndex))) {

                    if (fragment.hostedByActivity) {
                        cellView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    } else {
                        cellView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    }

                    if (cellView != null) {
                        View itemCardObj = (View) cellView.findViewById(R.id.item_card);
                        if (itemCardObj != null) {
                            // The card is forced to fragment.itemWidth and wraps its height,
                            // pinned to the top centre of its frame, so the spacer lines up with
                            // the real cards.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, (int) FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams != null) {
                                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                itemCardObj.setLayoutParams(layoutParams);
                            }
                        }
                    }

                    gridViewHolderObj = new GridViewHolder(this);
                    gridViewHolderObj.position = position;
                    gridViewHolderObj.version = fragment.lastIndex;
                    cellView.setTag(gridViewHolderObj);
                    // The spacer is made invisible rather than gone, so it keeps its slot and
                    // height in the grid.
                    cellView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceMicBeamFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        } else if (newPosition >= 0 && newPosition < OmniFocusCards.getCount()) {
            // Card cells read OmniFocusCards at newPosition, so the bound check applies to the
            // shifted index and not to the raw position.
            try {
                GridViewHolder gridViewHolderObj = null;
                // Same reuse rule as the quote cell. A newly inflated card also caches its
                // subviews in the holder, and a reused card skips those lookups.
                if (cellView == null || (cellView != null && cellView.getTag() == null)
                        || (cellView != null && cellView.getTag() != null && (((GridViewHolder) cellView.getTag()).position != position || ((GridViewHolder) cellView
                        .getTag()).version != fragment.lastIndex))) {

                    if (fragment.hostedByActivity) {
                        cellView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    } else {
                        cellView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    }

                    if (cellView != null) {
                        View itemCardObj = (View) cellView.findViewById(R.id.item_card);
                        if (itemCardObj != null) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, (int) FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams != null) {
                                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                itemCardObj.setLayoutParams(layoutParams);
                            }
                        }
                    }

                    gridViewHolderObj = new GridViewHolder(this);
                    gridViewHolderObj.position = position;
                    gridViewHolderObj.version = fragment.lastIndex;
                    gridViewHolderObj.title = (TextView) cellView.findViewById(R.id.item_title);
                    gridViewHolderObj.icon = (ImageView) cellView.findViewById(R.id.item_icon);
                    gridViewHolderObj.text = (TextView) cellView.findViewById(R.id.item_text);
                    gridViewHolderObj.description = (TextView) cellView.findViewById(R.id.item_description);
                    gridViewHolderObj.description2 = (TextView) cellView.findViewById(R.id.item_description2);
                    gridViewHolderObj.imageText1 = (TextView) cellView.findViewById(R.id.item_imagetext1);
                    gridViewHolderObj.imageText2 = (TextView) cellView.findViewById(R.id.item_imagetext2);
                    cellView.setTag(gridViewHolderObj);

                } else {
                    gridViewHolderObj = (GridViewHolder) cellView.getTag();
                }

                if (gridViewHolderObj != null) {
                    // Every card shows the same upper-cased mic_beam title; only the icon, text
                    // and description change with newPosition.
                    if (gridViewHolderObj.icon != null)
                        gridViewHolderObj.icon.setImageResource(OmniFocusCards.thumbIds.get(newPosition));

                    if (gridViewHolderObj.title != null)
                        gridViewHolderObj.title.setText(fragment.getHostContext().getResources().getString(R.string.mic_beam).toUpperCase());

                    if (gridViewHolderObj.text != null) {
                        gridViewHolderObj.text.setText(OmniFocusCards.titles.get(newPosition));
                    }

                    if (gridViewHolderObj.description != null) {
                        gridViewHolderObj.description.setText(OmniFocusCards.descriptions.get(newPosition));
                    }

                    // Selection is compared against the shifted index, so
                    // fragment.selectedPosition counts cards, not grid cells. While DeviceManager
                    // reports an animation, the selected state is left as the recycled view
                    // already had it.
                    if (gridViewHolderObj.text != null && !DeviceManager.isAnimating()) {
                        if (newPosition == fragment.selectedPosition) {
                            gridViewHolderObj.text.setSelected(true);
                        } else {
                            gridViewHolderObj.text.setSelected(false);
                        }
                    }
                }
            } catch (Exception e) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceMicBeamFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        } else {
            // Covers padding cells and any position whose shifted index lies outside
            // OmniFocusCards. These get the same sized, invisible card so the grid's rows stay
            // even.
            try {
                GridViewHolder gridViewHolderObj = null;

                if (cellView == null || (cellView != null && cellView.getTag() == null)
                        || (cellView != null && cellView.getTag() != null && (((GridViewHolder) cellView.getTag()).position != position || ((GridViewHolder) cellView
                        .getTag()).version != fragment.lastIndex))) {

                    if (fragment.hostedByActivity) {
                        cellView = inflater.inflate(R.layout.selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    } else {
                        cellView = inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false/*true-add automatically*/);
                    }

                    if (cellView != null) {
                        View itemCardObj = (View) cellView.findViewById(R.id.item_card);
                        if (itemCardObj != null) {
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fragment.itemWidth, (int) FrameLayout.LayoutParams.WRAP_CONTENT);
                            if (layoutParams != null) {
                                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                itemCardObj.setLayoutParams(layoutParams);
                            }
                        }
                    }

                    gridViewHolderObj = new GridViewHolder(this);
                    gridViewHolderObj.position = position;
                    gridViewHolderObj.version = fragment.lastIndex;
                    cellView.setTag(gridViewHolderObj);
                    cellView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                SbxLog.logWarning("SbxConsole.SelectionCrystalVoiceMicBeamFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        }

        // This may be the recycled convertView unchanged, a freshly inflated view, or whatever
        // cellView held when an exception was caught.
        return cellView;
    }
}
