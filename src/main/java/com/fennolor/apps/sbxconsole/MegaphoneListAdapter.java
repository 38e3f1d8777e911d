/*
 * Builds the rows of the owning MainMegaphoneFragment's list from the static MegaphoneCards data.
 * getView chooses one of three row kinds: a standby row for every position while the fragment's
 * listVisible flag is false, a full card where MegaphoneCards.isCard is true, and a header or
 * footer otherwise. Each built row is tagged with a CardViewHolder recording its position and the
 * fragment's dataVersion, and a recycled view is reused only when both match. Rows are disabled
 * for list selection, so interaction runs through listeners on each card button and the standby
 * icon.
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

class MegaphoneListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	/**
	 * Supplies the row count, the display flags and dataVersion, and receives card clicks.
	 */
	final MainMegaphoneFragment owner;

	MegaphoneListAdapter(MainMegaphoneFragment paramEffectsFragment) {
		owner = paramEffectsFragment;
		inflater = (LayoutInflater) owner.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count comes from the fragment, but getView bounds positions by
		// MegaphoneCards.getCount(); a position outside that range returns the passed view
		// unchanged, which may be null.
		return owner.itemCount;
	}

	@Override
	public Object getItem(int position) {
		// A row's item and id are both its position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports itself disabled, so the list's own selection is not used and card
		// clicks arrive through CardClickListener.
		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		if (position >= 0 && position < MegaphoneCards.getCount()) {

			try {

				if (!owner.listVisible) { // list hidden

					CardViewHolder holder = null;

					// A recycled view is reused only if its holder was built for this same
					// position and the current dataVersion. Bumping owner.dataVersion therefore
					// forces every row to be inflated again. Any tag on a recycled view is assumed
					// to be an CardViewHolder.
					if ((view != null)
							&& (view.getTag() != null)
							&& (((CardViewHolder) view.getTag()).position == position)
							&& (((CardViewHolder) view.getTag()).dataVersion == owner.dataVersion)) {

						holder = (CardViewHolder) view.getTag();

					} else {

						// A fragment not hosted by an activity uses the popup variant of each
						// layout.
						if (!owner.hostedByActivity) {

							view = inflater.inflate(R.layout.popup_main_list_horizontal_off_item, parent, false);

						} else {

							view = inflater.inflate(R.layout.main_list_horizontal_off_item, parent, false);
						}

						holder = new CardViewHolder(this);

						holder.position = position;
						holder.dataVersion = owner.dataVersion;

						holder.icon = (ImageView) view.findViewById(R.id.item_icon);
						holder.text = (TextView) view.findViewById(R.id.item_text);
						holder.description = (TextView) view.findViewById(R.id.item_description);

						view.setTag(holder);

						// setOnClickListener makes a view clickable, so setClickable(false) has to
						// come after it; the touch listener still sees presses and resets the tap
						// counter.
						View viewButton = view.findViewById(R.id.item_card_button);
						if (viewButton != null) {
							viewButton.setOnClickListener(new MegaphoneCardButtonClickListener(this));
							viewButton.setOnTouchListener(new CardButtonTouchListener(this));
							viewButton.setClickable(false);
						}

						ImageView viewSelector = (ImageView) view.findViewById(R.id.item_selector);
						if (viewSelector != null) {
							viewSelector.setImageResource(R.drawable.sbx_card_selector_fadeout);
						}

						ImageView viewHighlight = (ImageView) view.findViewById(R.id.item_highlight);
						if (viewHighlight != null) {
							viewHighlight.setVisibility(View.GONE);
						}

						ImageView viewColumnHighlight = (ImageView) view.findViewById(R.id.item_column_highlight);
						if (viewColumnHighlight != null) {
							viewColumnHighlight.setVisibility(View.GONE);
						}

						// The standby row is configured only when inflated; a reused standby row
						// keeps the state it was built with.
						if (holder.icon != null) {

							holder.icon.setImageResource(R.drawable.ic_zii_sbxc_effects_off_megaphone);

							holder.icon.setOnTouchListener(new MegaphoneIconTouchListener(this));
						}

						if (holder.text != null) {
							holder.text.setText(R.string.sb_standby);
							// The standby label is set but hidden, leaving the icon and
							// description visible.
							holder.text.setVisibility(View.GONE);
						}

						if (holder.description != null) {
							holder.description.setText(R.string.megaphone_off_description);
						}
					}

				}
				else if (MegaphoneCards.isCard(position)) { // is card

					CardViewHolder holder = null;

					if ((view != null)
							&& (view.getTag() != null)
							&& (((CardViewHolder) view.getTag()).position == position)
							&& (((CardViewHolder) view.getTag()).dataVersion == owner.dataVersion)) {

						holder = (CardViewHolder) view.getTag();

						// A matching recycled card returns here, skipping the listener, selector,
						// content and auto-refresh setup below.
						return view;

					} else {

						if (!owner.hostedByActivity) {

							view = inflater.inflate(R.layout.popup_main_list_horizontal_item, parent, false);

						} else {

							view = inflater.inflate(R.layout.main_list_horizontal_item, parent, false);
						}

						holder = new CardViewHolder(this);

						holder.position = position;
						holder.dataVersion = owner.dataVersion;

						holder.title = (TextView) view.findViewById(R.id.item_title);
						holder.icon = (ImageView) view.findViewById(R.id.item_icon);
						holder.text = (TextView) view.findViewById(R.id.item_text);
						holder.description = (TextView) view.findViewById(R.id.item_description);

						holder.eqDial = (ImageView) view.findViewById(R.id.infographic_eq_dial);
						holder.bassDial = (DialIndicatorView) view.findViewById(R.id.infographic_bass_dial);
						holder.trebleDial = (DialIndicatorView) view.findViewById(R.id.infographic_treble_dial);
						holder.surroundDial = (DialIndicatorView) view.findViewById(R.id.infographic_surround_dial);
						holder.dialogPlusDial = (DialIndicatorView) view.findViewById(R.id.infographic_dialogplus_dial);

						holder.eqValue = (TextView) view.findViewById(R.id.infographic_eq_value);
						holder.bassValue = (TextView) view.findViewById(R.id.infographic_bass_value);
						holder.trebleValue = (TextView) view.findViewById(R.id.infographic_treble_value);
						holder.surroundValue = (TextView) view.findViewById(R.id.infographic_surround_value);
						holder.dialogPlusValue = (TextView) view.findViewById(R.id.infographic_dialogplus_value);

						holder.midLayout = (LinearLayout) view.findViewById(R.id.item_card_mid);

						holder.expandableLayout = (LinearLayout) view.findViewById(R.id.item_card_expandable);
						holder.expandButton = (ImageButton) view.findViewById(R.id.item_expand);

						// The scroll view, dial and layout references are only cached on the
						// holder here.
						holder.scrollView = view.findViewById(R.id.hscrollview);

						holder.eqLayout = view.findViewById(R.id.infographic_eq_layout);
						holder.bassLayout = view.findViewById(R.id.infographic_bass_layout);
						holder.trebleLayout = view.findViewById(R.id.infographic_treble_layout);
						holder.surroundLayout = view.findViewById(R.id.infographic_surround_layout);
						holder.dialogPlusLayout = view.findViewById(R.id.infographic_dialogplus_layout);

						view.setTag(holder);
					}

					View viewButton = view.findViewById(R.id.item_card_button);
					if (viewButton != null) {
						// The click listener is attached to each freshly built card, carrying that
						// row's position.
						viewButton.setOnClickListener(new CardClickListener(this, position));
					}

					ImageView viewSelector = (ImageView) view.findViewById(R.id.item_selector);
					if (viewSelector != null) {

						// In a landscape pane the card uses the plain selector and shows the
						// column highlight; otherwise it uses the fade-out selector and hides the
						// highlight.
						if (owner.landscapePane) {
							viewSelector.setImageResource(R.drawable.sbx_card_selector);
						} else {
							viewSelector.setImageResource(R.drawable.sbx_card_selector_fadeout);
						}
					}

					final ImageView viewHighlight = (ImageView) view.findViewById(R.id.item_highlight);
					if (viewHighlight != null) {
						viewHighlight.setVisibility(View.GONE);
					}

					final ImageView viewColumnHighlight = (ImageView) view.findViewById(R.id.item_column_highlight);
					if (viewColumnHighlight != null) {

						if (owner.landscapePane) {
							viewColumnHighlight.setImageResource(R.drawable.sbx_card_column_highlight);
							viewColumnHighlight.setVisibility(View.VISIBLE);
						} else {
							viewColumnHighlight.setVisibility(View.GONE);
						}
					}

					// Non-voice cards keep these empty strings and zeros and get only the other
					// background.
					String val = "";
					int idx = 0;
					String desc = "";

					int color = 0;
					String title = "";
					int icon = 0;
					int value = 0;
					int background = 0;

					if (MegaphoneCards.values.get(position).equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {

						// Icon, title, value, effect id and description all come from one index
						// found in MorphVoiceCards, so those lists must line up entry for entry.
						idx = MorphVoiceCards.findIndex(owner.getHostContext(), 0);

						icon = MorphVoiceCards.smallThumbs.get(idx);
						title = MorphVoiceCards.titles.get(idx);
						color = MorphVoiceCards.colors.get(idx);
						val = MorphVoiceCards.values.get(idx);
						value = MorphVoiceCards.effectIds.get(idx);
						desc = MorphVoiceCards.descriptions.get(idx);
						background = R.drawable.bg_card_horizontal_b_2;

					} else {

						background = R.drawable.zii_sbxc_card_horizontal_b_1;
					}

					if (holder != null) {

						if (view != null) {

							View layoutTop = view.findViewById(R.id.item_card_top);
							if (layoutTop != null) {

								// The padding is read before the background is set so that it can
								// be put back afterwards.
								int left = layoutTop.getPaddingLeft();
								int top = layoutTop.getPaddingTop();
								int right = layoutTop.getPaddingRight();
								int bottom = layoutTop.getPaddingBottom();

								// Setting a background resets the padding, so restore it
								layoutTop.setBackgroundResource(background);
								layoutTop.setPadding(left, top, right, bottom);
							}
						}

						if (holder.icon != null) {
							holder.icon.setImageResource(icon);
						}

						if (holder.title != null) {
							// The card heading comes from MegaphoneCards at this position, while
							// the text line shows the selected voice effect's title.
							holder.title.setText(MegaphoneCards.titles.get(position));
						}

						if (holder.text != null) {
							holder.text.setText(title);
						}

						if (holder.description != null) {
							holder.description.setText(desc);
							// An empty description hides its view; for example, a non-voice card
							// passes "" and the description is set to GONE.
							if ((desc == null) || (desc.isEmpty())) {
								holder.description.setVisibility(View.GONE);
							} else {
								holder.description.setVisibility(View.VISIBLE);
							}
						}

						if (holder.text != null) {
							// Selecting the text allows marquee scrolling where the layout enables
							// it.
							holder.text.setSelected(true);
						}

					}

					((CardLayout) view).startAutoRefresh(MegaphoneCards.values.get(position), val, value,
							(!owner.hostedByActivity));

				} else { // header or footer item

					CardViewHolder holder = null;

					if ((view != null)
							&& (view.getTag() != null)
							&& (((CardViewHolder) view.getTag()).position == position)
							&& (((CardViewHolder) view.getTag()).dataVersion == owner.dataVersion)) {

						holder = (CardViewHolder) view.getTag();

					} else {

						// Headers and footers use one layout whether or not the fragment is hosted
						// by an activity.
						view = inflater.inflate(R.layout.main_list_footer_item, parent, false);

						holder = new CardViewHolder(this);

						holder.position = position;
						holder.dataVersion = owner.dataVersion;

						holder.title = null;
						holder.icon = null;
						holder.text = (TextView) view.findViewById(R.id.mainlist_header_text);
						holder.description = null;
						holder.extraView = null;
						holder.extraData = null;

						view.setTag(holder);
					}

					// The row can take focus but is neither clickable nor enabled.
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					view.setClickable(false);
					view.setEnabled(false);

					if (holder != null) {

						if (holder.text != null) {
							holder.text.setText(MegaphoneCards.titles.get(position));
						}
					}

				}

			} catch (Exception e) {
				// After an exception the view is returned as far as it got, which may be partly
				// filled or the original recycled view.
				SbxLog.logWarning("SbxConsole.MainMegaphoneFragment", "[getView] Exception - " + e);
				e.printStackTrace();
			}

		}

		return view;
	}
}
