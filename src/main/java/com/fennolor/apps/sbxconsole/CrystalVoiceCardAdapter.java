/*
 * Builds the rows of the Crystal Voice list for MainCrystalVoiceFragment, and reads the fragment's
 * showingList, isFragmentMode, isLandscapeTablet, refreshCount and itemCount fields. While the
 * list is showing, each position is either a card or a disabled footer that shows a title. A
 * card's current state comes from one of four card tables and is handed to
 * CardLayout.startAutoRefresh. Otherwise each in-range row is a standby card. Each built row
 * carries a CardViewHolder tag holding its position and the fragment's refreshCount, and a
 * recycled view is reused only when both match, so raising refreshCount forces all rows to be
 * rebuilt.
 */
package com.fennolor.apps.sbxconsole;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.CardLayout;
import com.fennolor.apps.sbxconsole.widget.DialIndicatorView;

class CrystalVoiceCardAdapter extends BaseAdapter {
	/**
	 * Owning fragment: its fields pick layouts and decide whether cached rows are still valid, and
	 * the click listeners reach onItemClick through it.
	 */
	final MainCrystalVoiceFragment fragment;
    private LayoutInflater inflater;

    CrystalVoiceCardAdapter(MainCrystalVoiceFragment context) {
        fragment = context;
        // Looked up once from the fragment's host context and reused for every inflation.
        inflater = ((LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        // The row count comes from the fragment, while getView checks positions against
        // CrystalVoiceCards.getCount(); positions outside that range get back the view that was
        // passed in.
        return fragment.itemCount;
    }

    @Override
    public Object getItem(int position) {
        // No separate data objects exist; the item is the position itself, boxed as an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports disabled, so the list never treats a row as clickable; clicks reach
        // cards only through the listeners set on their inner button views.
        return false;
    }

    /**
     * Make a view to hold each row.
     *
     * @param position The position of the item within the adapter's data set of the item whose view we want.
     * @param view A view we can re-use, if desired.
     * @param parent The parent that this view will eventually be attached to.
     *
     * @return A view corresponding to the data at the specified position.
     */
    @Override
	public View getView(int position, View view, ViewGroup parent)
    {
		// Defaults to the passed view, which may be null; if an exception is thrown, whatever
		// cardView holds at that moment is returned.
		View cardView = view;
		if( (position >= 0) && (position < CrystalVoiceCards.getCount()) )
		{
			CardViewHolder holder;
			try {
				// showingList selects card and footer rows; otherwise every row is built as a
				// standby card.
				if( this.fragment.showingList ) {
					// card or footer
					if( CrystalVoiceCards.isCardAt(position) ) {
						// Reuse needs a CardViewHolder tag with the same position and a
						// dataVersion equal to the current refreshCount. For example, a view built
						// for position 2 at refreshCount 5 is reused for position 2 only while
						// refreshCount stays 5. A reused card is returned without any rebinding,
						// and a tag of another type throws ClassCastException, which is caught
						// below.
						if( (view != null) && (view.getTag() != null) && (((CardViewHolder)view.getTag()).position == position && ((CardViewHolder)view.getTag()).dataVersion == this.fragment.refreshCount)) {
							holder = (CardViewHolder)view.getTag();
							cardView = view;
						} else {
							// card
							int layout;
							if ( this.fragment.isFragmentMode ) {
								// Fragment mode.
								layout = R.layout.main_list_horizontal_item;
							} else {
								// Pop-up mode.
								layout = R.layout.popup_main_list_horizontal_item;
							}
							// attachToRoot is false because the ListView attaches the returned row
							// itself; the parent only supplies layout params.
							cardView = inflater.inflate(layout, parent, false);
	
							holder = new CardViewHolder(this);
							holder.position = position;
							// Stamping the current refreshCount makes this view stale as soon as
							// the fragment raises the count.
							holder.dataVersion = this.fragment.refreshCount;
							holder.title = (TextView)cardView.findViewById(R.id.item_title);
							holder.icon = (ImageView)cardView.findViewById(R.id.item_icon);
							holder.text = (TextView)cardView.findViewById(R.id.item_text);
							holder.description = (TextView)cardView.findViewById(R.id.item_description);
							holder.eqDial = (ImageView)cardView.findViewById(R.id.infographic_eq_dial);
							holder.bassDial = (DialIndicatorView)cardView.findViewById(R.id.infographic_bass_dial);
							holder.trebleDial = (DialIndicatorView)cardView.findViewById(R.id.infographic_treble_dial);
							holder.surroundDial = (DialIndicatorView)cardView.findViewById(R.id.infographic_surround_dial);
							holder.dialogPlusDial = (DialIndicatorView)cardView.findViewById(R.id.infographic_dialogplus_dial);
							holder.eqValue = (TextView)cardView.findViewById(R.id.infographic_eq_value);
							holder.bassValue = (TextView)cardView.findViewById(R.id.infographic_bass_value);
							holder.trebleValue = (TextView)cardView.findViewById(R.id.infographic_treble_value);
							holder.surroundValue = (TextView)cardView.findViewById(R.id.infographic_surround_value);
							holder.dialogPlusValue = (TextView)cardView.findViewById(R.id.infographic_dialogplus_value);
							holder.midLayout = (LinearLayout)cardView.findViewById(R.id.item_card_mid);
							holder.expandableLayout = (LinearLayout)cardView.findViewById(R.id.item_card_expandable);
							holder.expandButton = (ImageButton)cardView.findViewById(R.id.item_expand);
							holder.scrollView = cardView.findViewById(R.id.hscrollview);
							holder.eqLayout = cardView.findViewById(R.id.infographic_eq_layout);
							holder.bassLayout = cardView.findViewById(R.id.infographic_bass_layout);
							holder.trebleLayout = cardView.findViewById(R.id.infographic_treble_layout);
							holder.surroundLayout = cardView.findViewById(R.id.infographic_surround_layout);
							holder.dialogPlusLayout = cardView.findViewById(R.id.infographic_dialogplus_layout);
	
							// The tag is set before binding, so the cache check above recognises
							// this view on later calls.
							cardView.setTag(holder);
	
							View top = cardView.findViewById(R.id.item_card_button);
							if( top != null) {
								// The listener keeps this position for good; that stays correct
								// because a view is reused only for the position it was built for.
								top.setOnClickListener(new CardItemClickListener(this, position) );
							}
	
							ImageView selector = (ImageView)cardView.findViewById(R.id.item_selector);
							if( selector != null) {
								// On landscape tablets a persistent selector is used; elsewhere
								// the fading variant is used.
								if( fragment.isLandscapeTablet ) {
									selector.setImageResource(R.drawable.sbx_card_selector);
								} else {
									selector.setImageResource(R.drawable.sbx_card_selector_fadeout);
								}
							}
	
							ImageView highlight = (ImageView)cardView.findViewById(R.id.item_highlight);
							if( highlight != null ) {
								highlight.setVisibility(View.GONE);
							}

							ImageView columnHighlight = (ImageView)cardView.findViewById(R.id.item_column_highlight);
							if( columnHighlight != null ) {
								if( fragment.isLandscapeTablet ) {
									columnHighlight.setImageResource(R.drawable.sbx_card_column_highlight);
									columnHighlight.setVisibility(View.VISIBLE);
								} else {
									columnHighlight.setVisibility(View.GONE);
								}
							}

							// Defaults cover an unrecognised card key: empty status, index 0 and
							// an empty description, which hides the description view.
							String statusText = "";
							int currentIndex = 0;
							String autoRefreshKey = "";
							int icon;
							String title;
							int background;
	
							// Keys are compared without case. Each branch asks its card class for
							// the current state index, with 0 passed as the second argument, then
							// reads the icon, title, status and description from that class's
							// parallel lists at that index.
							if( CrystalVoiceCards.cardKeyList.get(position).equalsIgnoreCase("card_CrystalVoiceSmartVolumeCards") ) {
								currentIndex = VoiceSvmCards.findStateIndex( fragment.getHostContext(), 0 );

								icon = VoiceSvmCards.smallThumbIds.get( currentIndex );
								title = VoiceSvmCards.titles.get( currentIndex );
								VoiceSvmCards.colors.get( currentIndex ).intValue();
								statusText = VoiceSvmCards.states.get( currentIndex );
								
								autoRefreshKey = VoiceSvmCards.descriptions.get( currentIndex );
								background = R.drawable.bg_card_horizontal_b_1;
							} else if( CrystalVoiceCards.cardKeyList.get(position).equalsIgnoreCase("card_CrystalVoiceVoiceFocusCards") ) {
								currentIndex = OmniFocusCards2.findIndex( fragment.getHostContext(), 0 );
								
								icon = OmniFocusCards2.smallThumbs.get( currentIndex );
								title = OmniFocusCards2.titles.get( currentIndex );
								OmniFocusCards2.colors.get( currentIndex ).intValue();
								statusText = OmniFocusCards2.values.get( currentIndex );
								
								autoRefreshKey = OmniFocusCards2.descriptions.get( currentIndex );
								background = R.drawable.bg_card_horizontal_b_2;
							} else if( CrystalVoiceCards.cardKeyList.get(position).equalsIgnoreCase("card_CrystalVoiceMicBeamCards") ) {
								currentIndex = OmniFocusCards.findStateIndex( fragment.getHostContext(), 0 );
								
								icon = OmniFocusCards.smallThumbIds.get( currentIndex );
								title = OmniFocusCards.titles.get( currentIndex );
								OmniFocusCards.colors.get( currentIndex ).intValue();
								statusText = OmniFocusCards.states.get( currentIndex );
								
								autoRefreshKey = OmniFocusCards.descriptions.get( currentIndex );
								background = R.drawable.bg_card_horizontal_b_2;
							} else if( CrystalVoiceCards.cardKeyList.get(position).equalsIgnoreCase("card_CrystalVoiceVoiceEffectCards") ) {
								// The list index still selects the icon, title, status and
								// description; only the value passed on to auto-refresh changes.
								int effectIndex = VoiceFxCards.findEffectIndex( fragment.getHostContext(), 0 );
								
								icon = VoiceFxCards.smallThumbIds.get( effectIndex );
								title = VoiceFxCards.titles.get( effectIndex );
								VoiceFxCards.colors.get( effectIndex ).intValue();
								statusText = VoiceFxCards.states.get( effectIndex );
								// the voice effect card refreshes by effect id rather than by list index
								currentIndex = VoiceFxCards.effectIds.get( effectIndex );
								
								autoRefreshKey = VoiceFxCards.descriptions.get( effectIndex );
								background = R.drawable.bg_card_horizontal_b_2;
							} else {
								// An unknown key gives a plain background, an empty text and an
								// icon resource of 0.
								background = R.drawable.zii_sbxc_card_horizontal_b_1;
								title = "";
								icon = 0;
							}
	
							if( holder != null ) {
								if( cardView != null ) {
									View cardTop = cardView.findViewById(R.id.item_card_top);
									if( cardTop != null ) {
										// setBackgroundResource can replace a view's padding with
										// the drawable's own padding, so the current padding is
										// read first and reapplied afterwards.
										int paddingLeft = cardTop.getPaddingLeft();
										int paddingTop = cardTop.getPaddingTop();
										int paddingRight = cardTop.getPaddingRight();
										int paddingBottom = cardTop.getPaddingBottom();
										
										cardTop.setBackgroundResource(background);
										cardTop.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
									}
								}
								
								if( holder.icon != null ) {
									holder.icon.setImageResource(icon);
								}
								if( holder.title != null ) {
									// The title shows the card category from CrystalVoiceCards at
									// this position, while the text below shows the title of the
									// card's current state.
									holder.title.setText( CrystalVoiceCards.titles.get(position) );
								}
								if( holder.text != null ) {
									holder.text.setText(title);
								}
								if( holder.description != null ) {
									holder.description.setText(autoRefreshKey);
									// The description is collapsed when empty or null, so cards
									// without one take no space for it.
									if( (autoRefreshKey != null) && (autoRefreshKey.isEmpty() != true) ) {
										holder.description.setVisibility(View.VISIBLE);
									} else {
										holder.description.setVisibility(View.GONE);
									}
								}
								if( holder.text != null ) {
									// Selecting the text view lets a marquee ellipsize scroll, if
									// the layout uses one.
									holder.text.setSelected(true);
								}
								
							}
							
							// The root of both card layouts must be a CardLayout, or this cast
							// throws and the catch below logs it. The last argument is true only
							// in pop-up mode.
							CardLayout card = (CardLayout) cardView;
							card.startAutoRefresh(CrystalVoiceCards.cardKeyList.get(position), statusText, currentIndex, (this.fragment.isFragmentMode == false) );
						}
					} else {
						// footer
						if( (view != null) && (view.getTag() != null) && (((CardViewHolder)view.getTag()).position == position && ((CardViewHolder)view.getTag()).dataVersion == this.fragment.refreshCount)) {
							// Unlike cards, a reused footer still has its title rebound below.
							cardView = view;
							holder = (CardViewHolder)cardView.getTag();
						} else {
	
							// card footer
							cardView = inflater.inflate(R.layout.main_list_footer_item, parent, false);
	
							holder = new CardViewHolder(this);
							holder.position = position;
							holder.dataVersion = this.fragment.refreshCount;
							holder.icon = null;
							holder.title = null;
							holder.text = (TextView)cardView.findViewById(R.id.mainlist_header_text);
							holder.description = null;
							holder.extraView = null;
							holder.extraData = null;
	
							cardView.setTag(holder);
						}
						// The footer can take focus but is neither clickable nor enabled, so it
						// acts only as a label.
						cardView.setFocusable(true);
						cardView.setFocusableInTouchMode(true);
						cardView.setClickable(false);
						cardView.setEnabled(false);
						
						if( holder != null ) {
							if( holder.text != null ) {
								// Runs for both new and reused footers, so the text always matches
								// CrystalVoiceCards.titles at this position.
								holder.text.setText( CrystalVoiceCards.titles.get(position) );
							}
						}
					}
				}
				else
				{
					// Standby rows use the same position and refreshCount check, so a card view
					// cached before showingList changed is rebuilt once refreshCount changes.
					if( (view != null) && (view.getTag() != null) && (((CardViewHolder)view.getTag()).position == position && ((CardViewHolder)view.getTag()).dataVersion == this.fragment.refreshCount)) {
						cardView = view;
						holder = (CardViewHolder)cardView.getTag();
					} else {
						// standby card
						int layout;
						if ( this.fragment.isFragmentMode ) {
							// Fragment mode.
							layout = R.layout.main_list_horizontal_off_item;
						} else {
							// Pop-up mode.
							layout = R.layout.popup_main_list_horizontal_off_item;
						}
						cardView = inflater.inflate(layout, parent, false);
		
						holder = new CardViewHolder(this);
						holder.position = position;
						holder.dataVersion = this.fragment.refreshCount;
						holder.icon = (ImageView)cardView.findViewById(R.id.item_icon);
						holder.text = (TextView)cardView.findViewById(R.id.item_text);
						holder.description = (TextView)cardView.findViewById(R.id.item_description);
		
						cardView.setTag(holder);

						View top = cardView.findViewById(R.id.item_card_button);
						if( top != null) {
							// Standby buttons get the focus-enabling listener instead of
							// forwarding the item click.
							top.setOnClickListener(new CardButtonClickListener(this) );
						}

						ImageView selector = (ImageView)cardView.findViewById(R.id.item_selector);
						if( selector != null) {
							selector.setImageResource(R.drawable.sbx_card_selector_fadeout);
						}

						ImageView highlight = (ImageView)cardView.findViewById(R.id.item_highlight);
						if( highlight != null ) {
							highlight.setVisibility(View.GONE);
						}

						ImageView columnHighlight = (ImageView)cardView.findViewById(R.id.item_column_highlight);
						if( columnHighlight != null ) {
							columnHighlight.setVisibility(View.GONE);
						}

						if( holder.icon != null ) {
							holder.icon.setImageResource(R.drawable.ic_zii_sbxc_effects_off_vxx);
						}
						if( holder.text != null ) {
							// The standby text is set but then hidden; only the icon and the
							// description stay visible.
							holder.text.setText(R.string.sb_standby);
							holder.text.setVisibility(View.GONE);
						}
						if( holder.description != null ) {
							holder.description.setText(R.string.vxx_off_description);
						}
					}
				}

			} catch(Exception e) {
				// Any failure while building a row is logged and swallowed, so a bad card leaves a
				// possibly incomplete row instead of stopping the list.
				SbxLog.logWarning( "SbxConsole.MainCrystalVoiceFragment", "[getView] Exception - " + e );
				e.printStackTrace();
			}
		}
		// May be null when no view was passed in and no row was built.
		return cardView;
    }
}
