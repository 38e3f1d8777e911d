/*
 * Supplies the fragment's horizontal list with card views built from static card catalogs. When
 * the fragment's layout is disabled, each position gets a standby card; otherwise card positions
 * get speaker cards for sound mode, roar or smart volume, and other positions get a plain title
 * row. getView reuses a recycled view only when its CardViewHolder tag matches both the position
 * and the fragment's current dataVersion, so raising dataVersion makes every row rebuild. The
 * first bound card with a mid section is cached, along with its mid layout, scroll view and expand
 * button, and expand and collapse animate that cached section. The static SpeakerCards.enabled
 * flag holds the expanded state, which this adapter, the animation listeners, the toggle listener
 * and the auto-expand runnable all read or write; each small listener class keeps this adapter to
 * reach the fragment and the cached views.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.CardLayout;
import com.fennolor.apps.sbxconsole.widget.DialIndicatorView;
import com.fennolor.apps.sbxconsole.widget.EQView3;

class CardListAdapter extends BaseAdapter {

    /**
     * Owning fragment; supplies the host context, item count, layout flags, dataVersion and the
     * list view that the infographic listeners pass to selectItem.
     */
    final MainSpeakerFragment fragment;

    /**
     * Obtained once in the constructor from the host context and used for every inflate in
     * getView.
     */
    private LayoutInflater inflater = null;

    private AnimatorSet animatorSet = null;

    /**
     * First card view whose holder found an item_card_mid section. Nothing in this class clears it
     * once set, and later sound-mode rows that need a new view reuse this same instance instead of
     * inflating.
     */
    private View expandedCard = null;

    /**
     * Mid section of expandedCard, set together with it. While it is null,
     * ExpandToggleClickListener and ExpandCardRunnable do nothing.
     */
    View expandedMidLayout = null;

    /**
     * Scroll view of expandedCard; the expand and collapse animations run on it.
     */
    View expandedScrollView = null;

    /**
     * Expand button of expandedCard; its icon is switched between btn_expand and btn_collapse to
     * mirror SpeakerCards.enabled.
     */
    ImageButton expandButton = null;

    CardListAdapter(MainSpeakerFragment fragment) {
        this.fragment = fragment;
        // The fragment must already return a usable host context when the adapter is constructed.
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does nothing unless both views are non-null. The mid layout is shown before the animation
     * and the shared flag turns true at once, so ExpandAnimationListener, which checks the flag
     * when the animation ends, keeps it visible only if no collapse came in between.
     */
    public void expand(View mid, View scrollView) {
        if (mid != null && scrollView != null) {
            Animation anim = AnimationUtils.loadAnimation(fragment.getHostContext(), R.anim.spinner_expand);
            anim.setAnimationListener(new ExpandAnimationListener(this, mid));
            mid.setVisibility(View.VISIBLE);
            scrollView.startAnimation(anim);
            SpeakerCards.enabled = true;
        }
    }

    /**
     * The mid layout stays visible while the collapse animation runs so the content is seen
     * leaving; the flag turns false at once, and CollapseAnimationListener hides the mid layout at
     * the end only if the flag is still false, so a quick re-expand wins.
     */
    public void collapse(View mid, View scrollView) {
        if (mid != null && scrollView != null) {
            Animation anim = AnimationUtils.loadAnimation(fragment.getHostContext(), R.anim.spinner_collapse);
            anim.setAnimationListener(new CollapseAnimationListener(this, mid));
            mid.setVisibility(View.VISIBLE);
            scrollView.startAnimation(anim);
            SpeakerCards.enabled = false;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        return fragment.itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Item and id are both just the position; rows carry no data object and are resolved by
        // index from the static catalogs in getView.
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.valueOf(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions outside SpeakerCards.getCount() skip all binding and return convertView as
        // passed, which may be null.
        if ((position >= 0) && (position < SpeakerCards.getCount())) {
            // Any exception during inflation or binding, including a failed cast of a tag or root
            // view, is logged by the catch at the bottom, and the convertView at that moment is
            // returned.
            try {
                // With the layout disabled, every position gets the same standby card, and its
                // button turns the device on through SoundModeClickListener.
                if (!fragment.layoutEnabled) {
                    // Reuse test shared by all three branches. For example, a holder built for
                    // position 2 under version 5 is returned unchanged for position 2 while
                    // dataVersion is still 5, and rebuilt once dataVersion becomes 6.
                    if (convertView != null && convertView.getTag() != null
                            && ((CardViewHolder) convertView.getTag()).position == position
                            && ((CardViewHolder) convertView.getTag()).dataVersion == fragment.dataVersion) {
                        CardViewHolder holder = (CardViewHolder) convertView.getTag();
                        return convertView;
    
                    } else {
                        // Popup hosting uses the popup_ layouts and activity hosting uses the
                        // main_ layouts; the same pairing repeats for each inflate below except
                        // the footer row.
                        if (!fragment.hostedByActivity) {
                            convertView = inflater.inflate(R.layout.popup_main_list_horizontal_off_item, parent, false);
                        } else {
                            convertView = inflater.inflate(R.layout.main_list_horizontal_off_item, parent, false);
                        }
    
                        CardViewHolder holder = new CardViewHolder(this);
                        holder.position = position;
                        holder.dataVersion = fragment.dataVersion;
                        holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                        holder.text = (TextView) convertView.findViewById(R.id.item_text);
                        holder.description = (TextView) convertView.findViewById(R.id.item_description);
                        convertView.setTag(holder);
    
                        View cardButton = convertView.findViewById(R.id.item_card_button);
                        if (cardButton != null) {
                            cardButton.setOnClickListener(new SoundModeClickListener(this));
                        }
    
                        ImageView selector = (ImageView) convertView.findViewById(R.id.item_selector);
                        if (selector != null) {
                            selector.setImageResource(R.drawable.sbx_card_selector_fadeout);
                        }
                        ImageView highlight = (ImageView) convertView.findViewById(R.id.item_highlight);
                        if (highlight != null) {
                            highlight.setVisibility(View.GONE);
                        }
                        ImageView columnHighlight = (ImageView) convertView.findViewById(R.id.item_column_highlight);
                        if (columnHighlight != null) {
                            columnHighlight.setVisibility(View.GONE);
                        }
    
                        // Standby content is fixed: the effects-off icon, the standby text (kept
                        // hidden) and the off description.
                        if (holder.icon != null) {
                            holder.icon.setImageResource(R.drawable.ic_zii_sbxc_effects_off_axx);
                        }
                        if (holder.text != null) {
                            holder.text.setText(R.string.sb_standby);
                            holder.text.setVisibility(View.GONE);
                        }
                        if (holder.description != null) {
                            holder.description.setText(R.string.axx_off_description);
                        }
                    }
                } else {
                    // isCard chooses between a full speaker card and the simple title row handled
                    // in the else branch further down.
                    if (SpeakerCards.isCard(position)) {
                        View card = null;
                        CardViewHolder holder = null;
    
                        if (convertView != null && convertView.getTag() != null
                                && ((CardViewHolder) convertView.getTag()).position == position
                                && ((CardViewHolder) convertView.getTag()).dataVersion == fragment.dataVersion) {
                            holder = (CardViewHolder) convertView.getTag();
                            // Returning here skips all rebinding and the startAutoRefresh call at
                            // the end, so a reused card keeps what it already showed.
                            return convertView;

                        } else {
                            // Only sound-mode rows can take the cached expandedCard. Once it
                            // exists, no new expandable layout is inflated for them, and that
                            // single view instance is rebound for any sound-mode position.
                            if (SpeakerCards.values.get(position).equalsIgnoreCase("card_SpeakerSoundModeCards")) {
                                if (expandedCard == null) {
                                    if (!fragment.hostedByActivity) {
                                        convertView = inflater.inflate(R.layout.popup_main_list_horizontal_expandable_item,
                                                parent, false);
                                    } else {
                                        convertView = inflater.inflate(R.layout.main_list_horizontal_expandable_item,
                                                parent, false);
                                    }
                                } else {
                                    convertView = expandedCard;
                                }
                            } else {
                                if (!fragment.hostedByActivity) {
                                    convertView = inflater.inflate(R.layout.popup_main_list_horizontal_item,
                                            parent, false);
                                } else {
                                    convertView = inflater.inflate(R.layout.main_list_horizontal_item,
                                            parent, false);
                                }
                                if (fragment.hostedByActivity) {
                                    // When proStudioShown is set, activity-hosted cards other than
                                    // sound mode hide their item_card view.
                                    if (PresetCatalog.proStudioShown) {
                                        card = convertView.findViewById(R.id.item_card);
                                        if (card != null) {
                                            card.setVisibility(View.GONE);
                                        }
                                    }
                                }
    
                            }
    
                            // Each lookup gives null when the inflated layout lacks that id, and
                            // each use below checks for null first, so one holder class serves the
                            // expandable, plain and standby layouts.
                            holder = new CardViewHolder(this);
                            holder.position = position;
                            holder.dataVersion = fragment.dataVersion;
                            holder.title = (TextView) convertView.findViewById(R.id.item_title);
                            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                            holder.text = (TextView) convertView.findViewById(R.id.item_text);
                            holder.description = (TextView) convertView.findViewById(R.id.item_description);
    
                            holder.eqDial = (ImageView) convertView.findViewById(R.id.infographic_eq_dial);
                            holder.bassDial = (DialIndicatorView) convertView.findViewById(R.id.infographic_bass_dial);
                            holder.trebleDial = (DialIndicatorView) convertView.findViewById(R.id.infographic_treble_dial);
                            holder.surroundDial = (DialIndicatorView) convertView.findViewById(R.id.infographic_surround_dial);
                            holder.dialogPlusDial = (DialIndicatorView) convertView.findViewById(R.id.infographic_dialogplus_dial);
    
                            holder.eqValue = (TextView) convertView.findViewById(R.id.infographic_eq_value);
                            holder.bassValue = (TextView) convertView.findViewById(R.id.infographic_bass_value);
                            holder.trebleValue = (TextView) convertView.findViewById(R.id.infographic_treble_value);
                            holder.surroundValue = (TextView) convertView.findViewById(R.id.infographic_surround_value);
                            holder.dialogPlusValue = (TextView) convertView.findViewById(R.id.infographic_dialogplus_value);
    
                            holder.midLayout = (LinearLayout) convertView.findViewById(R.id.item_card_mid);
                            holder.expandableLayout = (LinearLayout) convertView.findViewById(R.id.item_card_expandable);
                            holder.expandButton = (ImageButton) convertView.findViewById(R.id.item_expand);
                            holder.scrollView = (View) convertView.findViewById(R.id.hscrollview);
                            holder.eqLayout = (View) convertView.findViewById(R.id.infographic_eq_layout);
                            holder.bassLayout = (View) convertView.findViewById(R.id.infographic_bass_layout);
                            holder.trebleLayout = (View) convertView.findViewById(R.id.infographic_treble_layout);
                            holder.surroundLayout = (View) convertView.findViewById(R.id.infographic_surround_layout);
                            holder.dialogPlusLayout = (View) convertView.findViewById(R.id.infographic_dialogplus_layout);
    
                            // The tag is set before content is bound so that the reuse test can
                            // recognise this view on the next call.
                            convertView.setTag(holder);
    
                            View cardButton = convertView.findViewById(R.id.item_card_button);
                            if (cardButton != null) {
                                // The card button listener gets the row position so it knows which
                                // card was tapped.
                                cardButton.setOnClickListener(new SpeakerCardButtonClickListener(this, position));
                            }
    
                            ImageView selector = (ImageView) convertView.findViewById(R.id.item_selector);
                            if (selector != null) {
                                // Landscape tablets use the solid selector and show the column
                                // highlight; other configurations use the fade-out selector and
                                // hide the column highlight. The row highlight is hidden in every
                                // case.
                                if (fragment.isLandscapeTablet) {
                                    selector.setImageResource(R.drawable.sbx_card_selector);
                                } else {
                                    selector.setImageResource(R.drawable.sbx_card_selector_fadeout);
                                }
                            }
                            ImageView highlight = (ImageView) convertView.findViewById(R.id.item_highlight);
                            if (highlight != null) {
                                highlight.setVisibility(View.GONE);
                            }
                            ImageView columnHighlight = (ImageView) convertView.findViewById(R.id.item_column_highlight);
                            if (columnHighlight != null) {
                                if (fragment.isLandscapeTablet) {
                                    columnHighlight.setImageResource(R.drawable.sbx_card_column_highlight);
                                    columnHighlight.setVisibility(View.VISIBLE);
                                } else {
                                    columnHighlight.setVisibility(View.GONE);
                                }
                            }


                        }
    
                        // Defaults hold when the card key matches none of the three known types:
                        // zero gains and dials, empty text and description, the a_2 background and
                        // the "CustomEQ" label. The ten zeros in y draw a flat EQ line.
                        int color = 0;
                        int icon = 0;
                        String text = "";
                        String value = "";
                        float[] y = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                        float bass = 0;
                        float treble = 0;
                        float surround = 0;
                        float dialogPlus = 0;
                        int preset = 0;
                        int drawableBg = R.drawable.zii_sbxc_card_horizontal_a_2;
                        String description = "";
                        String eq = "CustomEQ";
    
    
                        // Sound-mode values come from the selected preset: findPresetIndex gives
                        // the index into PresetCatalog's parallel lists, and getEffectByName
                        // supplies the gains. Levels are multiplied by 100, so a surround level of
                        // 0.5 becomes 50 and falls in the middle band below.
                        if (SpeakerCards.values.get(position).equalsIgnoreCase("card_SpeakerSoundModeCards")) {
                            // SpeakerSoundModeCards
                            preset = PresetCatalog.findPresetIndex(fragment.getHostContext(), 0);
                            icon = PresetCatalog.smallThumbList.get(preset);
                            text = PresetCatalog.titleList.get(preset);
                            value = PresetCatalog.keyList.get(preset);
                            color = PresetCatalog.colorList.get(preset);
                            description = PresetCatalog.descriptionList.get(preset);
                            // reflect values
                            EffectPreset effect = PresetCatalog.getEffectByName(PresetCatalog.getSelectedPresetName(fragment.getHostContext()));
                            bass = effect.bassGain;
                            treble = effect.trebleGain;
                            float crystalizer = effect.crystalizerLevel;
                            surround = effect.surroundLevel * 100;
                            float smartvolume = effect.volumeLeveler * 100;
                            dialogPlus = effect.dialogPlusLevel * 100;
    
                            // The EQ label is the localized name of the effect's eqName, and the
                            // curve uses the effect's eqGains.
                            eq = EqualizerPresets.getLocalizedName(fragment.getHostContext(), effect.eqName);
                            int eqIconResId = EqualizerPresets.getIconId(fragment.getHostContext(), effect.eqName);
                            y = effect.eqGains;
    
                            // Sound-mode cards use the a_1_bottom background; roar and
                            // smart-volume cards use a_2.
                            drawableBg = R.drawable.bg_card_horizontal_a_1_bottom;
    
                        } else if (SpeakerCards.values.get(position).equalsIgnoreCase("card_SpeakerRoarCards")) {
                            // SpeakerRoarCards
                            preset = RoarCards.findIndex(fragment.getHostContext(), 0);
                            // Roar and smart-volume cards fill only icon, text, value, color and
                            // description; their gains keep the zero defaults above.
                            icon = RoarCards.smallThumbs.get(preset);
                            text = RoarCards.titles.get(preset);
                            value = RoarCards.values.get(preset);
                            color = RoarCards.colors.get(preset);
                            description = RoarCards.descriptions.get(preset);
    
                            drawableBg = R.drawable.bg_card_horizontal_a_2;
    
                        } else if (SpeakerCards.values.get(position).equalsIgnoreCase("card_SpeakerSmartVolumeCards")) {
                            // SpeakerSmartVolumeCards
                            preset = SmartVolumeCards.findIndex(fragment.getHostContext(), 0);
                            icon = SmartVolumeCards.smallThumbs.get(preset);
                            text = SmartVolumeCards.titles.get(preset);
                            value = SmartVolumeCards.values.get(preset);
                            color = SmartVolumeCards.colors.get(preset);
                            description = SmartVolumeCards.descriptions.get(preset);
    
                            drawableBg = R.drawable.bg_card_horizontal_a_2;
    
                        }
    
                        if (holder != null) {
                            if (SpeakerCards.values.get(position).equalsIgnoreCase("card_SpeakerSoundModeCards")) {
                                // SpeakerSoundModeCards
                                if (convertView != null) {
                                    // Sound-mode cards paint drawableBg on their bottom section;
                                    // other cards paint it on their top section.
                                    card = convertView.findViewById(R.id.item_card_bottom);
                                    if (card != null) {
                                        // Padding is read before setBackgroundResource and
                                        // restored afterwards, because setting a background
                                        // drawable can replace the view's padding with the
                                        // drawable's own.
                                        int paddingLeft = card.getPaddingLeft();
                                        int paddingTop = card.getPaddingTop();
                                        int paddingRight = card.getPaddingRight();
                                        int paddingBottom = card.getPaddingBottom();
                                        card.setBackgroundResource(drawableBg);
                                        card.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                    }
                                }
                                if (holder.icon != null) {
                                    holder.icon.setImageResource(icon);
                                }
    
                            } else {
                                if (convertView != null) {
                                    card = convertView.findViewById(R.id.item_card_top);
                                    if (card != null) {
                                        int paddingLeft = card.getPaddingLeft();
                                        int paddingTop = card.getPaddingTop();
                                        int paddingRight = card.getPaddingRight();
                                        int paddingBottom = card.getPaddingBottom();
                                        card.setBackgroundResource(drawableBg);
                                        card.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                    }
                                }
                                if (holder.icon != null) {
                                    holder.icon.setImageResource(icon);
                                }
    
                            }
    
                            if (holder.title != null) {
                                // The title comes from SpeakerCards by list position, while text
                                // and description come from the chosen preset.
                                holder.title.setText(SpeakerCards.titles.get(position));
                            }
    
                            if (holder.text != null) {
                                holder.text.setText(text);
                            }
    
                            if (holder.description != null) {
                                holder.description.setText(description);
                                // A null or empty description hides the view so it takes no space.
                                if (description == null || description.isEmpty()) {
                                    holder.description.setVisibility(View.GONE);
                                } else {
                                    holder.description.setVisibility(View.VISIBLE);
                                }
                            }
    
                            if (holder.eqDial != null) {
                                // Graph size is the view's measured size once it has been laid
                                // out; before that it is 56dp square on tablets and 48dp
                                // elsewhere, so a first bind on a phone draws a 48dp bitmap.
                                int width = (int) Utils.dpToPx(48);
                                int height = (int) Utils.dpToPx(48);
                                if (holder.eqDial.getWidth() > 0 || holder.eqDial.getHeight() > 0) {
                                    // we have the size
                                    width = holder.eqDial.getWidth();
                                    height = holder.eqDial.getHeight();
                                } else {
                                    if (fragment.isLandscapeTablet || fragment.isPortraitTablet) {
                                        // we are using the tablets. Normalize the graph width and height
                                        width = (int) Utils.dpToPx(56);
                                        height = (int) Utils.dpToPx(56);
                                    }
                                }
    
                                // The ten x values 0 through 9 are paired with the gains in y to
                                // draw the curve.
                                Bitmap bitmap = EQView3.EQImage.getBitmap(width, height, new float[] { 0.0f, 1.0f, 2.0f, 3.0f, 4.0f, 5.0f,
                                        6.0f, 7.0f, 8.0f, 9.0f }, y);
                                holder.eqDial.setImageBitmap(bitmap);
                            }
    
                            if (holder.bassDial != null) {
                                // The gain is scaled so that 9 maps to 150: bass 3 gives 150 * 3 /
                                // 9 = 50, and bass -9 gives -150. Treble uses the same scale.
                                float amount = 150 * bass / 9;
                                holder.bassDial.setDialValue(Utils.roundPixels(amount), -1, true);
                            }
                            if (holder.trebleDial != null) {
                                float amount = 150 * treble / 9;
                                holder.trebleDial.setDialValue(Utils.roundPixels(amount), -1, true);
                            }
                            if (holder.surroundDial != null) {
                                float amount = 0;
                                amount = 360 * surround / 166;
                                // The final dial angle is one of three steps: below 33 gives 0, 33
                                // up to 66 gives 180, and 66 or more gives 360. For example,
                                // surround 50 gives 180.
                                if (surround < 33) {
                                    amount = 0;
                                } else if (surround < 66) {
                                    amount = 180;
                                } else {
                                    amount = 360;
                                }
                                holder.surroundDial.setDialValue(Utils.roundPixels(amount), -1, false);
                            }
                            if (holder.dialogPlusDial != null) {
                                // 0.0  - 0    [0 - 0.49]
                                // 0.5  - 180  [0.5 - 0.99]
                                // 1.0  - 360  [1.0]
    
                                float amount = 0;
                                amount = 360 * dialogPlus / 100;
                                if (dialogPlus < 50) {
                                    amount = 0;
                                } else if (dialogPlus < 100) {
                                    amount = 180;
                                } else {
                                    amount = 360;
                                }
                                holder.dialogPlusDial.setDialValue(Utils.roundPixels(amount), -1, false);
                            }
    
                            if (holder.eqValue != null) {
                                holder.eqValue.setText(eq);
                            }
                            if (holder.bassValue != null) {
                                holder.bassValue.setText(Utils.formatSignedRounded(bass));
                            }
                            if (holder.trebleValue != null) {
                                holder.trebleValue.setText(Utils.formatSignedRounded(treble));
                            }
                            if (holder.surroundValue != null) {
                                // The text label has four bands against the dial's three: below
                                // 33, below 66, below 120, and 120 or more. For example, surround
                                // 100 shows surround_2 while the dial shows 360.
                                if (surround < 33) {
                                    holder.surroundValue.setText(R.string.surround_0);
                                } else if (surround < 66) {
                                    holder.surroundValue.setText(R.string.surround_1);
                                } else if (surround < 120) {
                                    holder.surroundValue.setText(R.string.surround_2);
                                } else {
                                    holder.surroundValue.setText(R.string.surround_3);
                                }
                            }
                            if (holder.dialogPlusValue != null) {
                                // Labels follow the same 50 and 100 thresholds as the Dialog Plus
                                // dial above.
                                if (dialogPlus < 50) {
                                    holder.dialogPlusValue.setText(R.string.dialogplus_0);
                                } else if (dialogPlus < 100) {
                                    holder.dialogPlusValue.setText(R.string.dialogplus_1);
                                } else {
                                    holder.dialogPlusValue.setText(R.string.dialogplus_2);
                                }
                            }
    
                            if (holder.text != null) {
                                // Selecting the text view is what lets a TextView with marquee
                                // ellipsizing scroll long text.
                                holder.text.setSelected(true);
                            }
    
                            // Only the first bound card with a mid layout is cached here. Its
                            // initial visibility and button icon follow SpeakerCards.enabled, so a
                            // rebuilt card matches the shared expanded state; when a sound-mode
                            // row reuses the cached card, this block is skipped and the card keeps
                            // its state.
                            if (expandedCard == null) {
                                if (holder.midLayout != null) {
                                    if (SpeakerCards.enabled) {
                                        holder.midLayout.setVisibility(View.VISIBLE);
                                        if (holder.expandButton != null) {
                                            holder.expandButton.setImageResource(R.drawable.btn_collapse);
                                        }
    
                                    } else {
                                        holder.midLayout.setVisibility(View.GONE);
                                        if (holder.expandButton != null) {
                                            holder.expandButton.setImageResource(R.drawable.btn_expand);
                                        }
    
                                    }
    
                                    expandedCard = convertView;
                                    expandedMidLayout = holder.midLayout;
                                    expandedScrollView = holder.scrollView;
                                    expandButton = holder.expandButton;
    
                                }
                                // Every bound card with an expand button gets a toggle listener,
                                // but the listener acts on the cached views, not on this holder's.
                                if (holder.expandButton != null) {
                                    holder.expandButton.setFocusable(false);
                                    holder.expandButton.setFocusableInTouchMode(false);
                                    holder.expandButton.setOnClickListener(new ExpandToggleClickListener(this));
    
                                    // Gives the cached card an ExpandCardRunnable, which expands
                                    // it only while the stored auto-expand preference is unset.
                                    if (expandedCard != null && expandedCard instanceof CardLayout) {
                                        ((CardLayout) expandedCard).setExpandRunnable(new ExpandCardRunnable(this));
                                    }
                                }
    
                                // setOnClickListener makes a view clickable, so
                                // setClickable(false) has to come after it. With fragment.animate
                                // false, the listener stays attached but taps are ignored; the
                                // same order holds for the four layouts below.
                                if (holder.eqLayout != null) {
                                    holder.eqLayout.setOnClickListener(new EqLayoutClickListener(this));
                                    if (!fragment.animate) {
                                        holder.eqLayout.setClickable(false);
                                    }
                                }
                                if (holder.bassLayout != null) {
                                    holder.bassLayout.setOnClickListener(new BassLayoutClickListener(this));
                                    if (!fragment.animate) {
                                        holder.bassLayout.setClickable(false);
                                    }
                                }
                                if (holder.trebleLayout != null) {
                                    holder.trebleLayout.setOnClickListener(new TrebleLayoutClickListener(this));
                                    if (!fragment.animate) {
                                        holder.trebleLayout.setClickable(false);
                                    }
                                }
                                if (holder.surroundLayout != null) {
                                    holder.surroundLayout.setOnClickListener(new SurroundLayoutClickListener(this));
                                    if (!fragment.animate) {
                                        holder.surroundLayout.setClickable(false);
                                    }
                                }
                                if (holder.dialogPlusLayout != null) {
                                    holder.dialogPlusLayout.setOnClickListener(new DialogPlusLayoutClickListener(this));
                                    if (!fragment.animate) {
                                        holder.dialogPlusLayout.setClickable(false);
                                    }
                                }
                            }
                        }
    
                        ((CardLayout) convertView).startAutoRefresh(SpeakerCards.values.get(position), value, preset, !fragment.hostedByActivity);
    
                    } else {
    
                        // Title rows do not return early on reuse; the title text and focus flags
                        // below are applied again whether the view is recycled or newly inflated.
                        if (convertView != null && convertView.getTag() != null
                                && ((CardViewHolder) convertView.getTag()).position == position
                                && ((CardViewHolder) convertView.getTag()).dataVersion == fragment.dataVersion) {
                            CardViewHolder holder = (CardViewHolder) convertView.getTag();
    
                        } else {
                            // The footer layout is the same for popup and activity hosting.
                            convertView = inflater.inflate(R.layout.main_list_footer_item, parent, false);
    
                            CardViewHolder holder = new CardViewHolder(this);
                            holder.position = position;
                            holder.dataVersion = fragment.dataVersion;
                            holder.text = (TextView) convertView.findViewById(R.id.mainlist_header_text);
                            convertView.setTag(holder);
                        }
                        // The row can take focus but is neither clickable nor enabled.
                        convertView.setFocusable(true);
                        convertView.setFocusableInTouchMode(true);
                        convertView.setClickable(false);
                        convertView.setEnabled(false);
                        CardViewHolder myholder = (CardViewHolder) convertView.getTag();
                        if (myholder != null && myholder.text != null) {
                            myholder.text.setText(SpeakerCards.titles.get(position));
                        }
                    }
                }
            } catch (Exception e) {
                SbxLog.logWarning("SbxConsole.MainSpeakerFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        // Out-of-range positions, and any failure above, return convertView as it stands, which
        // may be null or only partly bound.
        return convertView;
    }
}
