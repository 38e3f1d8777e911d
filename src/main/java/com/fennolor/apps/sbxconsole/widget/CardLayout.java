package com.fennolor.apps.sbxconsole.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.EffectPreset;
import com.fennolor.apps.sbxconsole.EqualizerPresets;
import com.fennolor.apps.sbxconsole.MorphVoiceCards;
import com.fennolor.apps.sbxconsole.OmniFocusCards;
import com.fennolor.apps.sbxconsole.OmniFocusCards2;
import com.fennolor.apps.sbxconsole.PresetCatalog;
import com.fennolor.apps.sbxconsole.R;
import com.fennolor.apps.sbxconsole.RoarCards;
import com.fennolor.apps.sbxconsole.SbxLog;
import com.fennolor.apps.sbxconsole.SmartVolumeCards;
import com.fennolor.apps.sbxconsole.Utils;
import com.fennolor.apps.sbxconsole.VoiceFxCards;
import com.fennolor.apps.sbxconsole.VoiceSvmCards;

/**
 * Every child this frame drives is found by resource id, and only in startAutoRefresh, so the card
 * layout must already be inflated into the frame before that call.
 */
public class CardLayout extends FrameLayout {

    private static final String TAG = "SbxConsole.CardLayout";

    /**
     * Number of message codes defined below, 0 through 2.
     */
    public static final int MESSAGE_COUNT = 3;
    /**
     * Has no case in mHandler; it falls to the default case and does nothing.
     */
    public static final int MSG_POST = 0;
    public static final int MSG_REFRESH = 1;
    /**
     * Queued 160 ms apart while tuning mode stays on; each delivery checks whether the card can
     * slide back in.
     */
    public static final int MSG_EXIT_PROSTUDIO = 2;

    /**
     * Values stored in mOrientation by updateOrientation; the initial -1 means it has not run yet.
     */
    protected static final int ORIENTATION_PORTRAIT = 1;
    protected static final int ORIENTATION_LANDSCAPE = 2;

    /**
     * Set in the constructor through updateOrientation and again on every configuration change.
     */
    protected int mOrientation = -1;
    /**
     * Screen size in pixels cached by updateOrientation and preferred by the screen-percentage
     * accessors; a value of zero or less makes them measure the screen again.
     */
    public int mScreenWidth;
    public int mScreenHeight;

    /**
     * Holds the child views found in startAutoRefresh; until then every field is null and both
     * refresh methods change nothing on screen.
     */
    private final ViewHolder mViewHolder = new ViewHolder();
    /**
     * These three flags, mIsAutoRefreshRunning and the view's own visibility together gate every
     * requeue of MSG_REFRESH; if any of them fails, polling stops until a callback requeues it.
     */
    boolean mIsAttachedToWindow = false;
    boolean mIsWindowVisible = false;
    boolean mIsParentVisible = true;

    /**
     * Poll period in milliseconds: MSG_REFRESH is queued after this delay normally, after half of
     * it (400) from the attach and visibility callbacks, and after twice it (1600) once an
     * animated update has started.
     */
    public static final int POLL_INTERVAL = 800;
    /**
     * Set by startAutoRefresh and cleared by stopAutoRefresh; with it false no path queues another
     * poll.
     */
    boolean mIsAutoRefreshRunning = false;
    /**
     * Mini-app cards skip the tuning-mode slide-out and slide-in.
     */
    boolean mIsMiniApp = false;
    /**
     * Card type string, matched case-insensitively in handleMessage; null makes the next poll stop
     * auto refresh.
     */
    String mCardType = null;
    /**
     * Last seen value for the string-valued card types. Each poll stores the new value before
     * building the card, so the comparison is always against the previous poll.
     */
    String mCurrentValue = null;
    /**
     * Last seen value for the voice-effect and megaphone cards, whose state is an int; the other
     * types leave it alone.
     */
    int mCurrentIndex = -1;

    /**
     * Animators for the animated children in refreshAnimate: 1 for the icon, 2 for the text line,
     * 3 for the summary. Each listener sets its field back to null on end, and refreshAnimate ends
     * any still started before replacing them.
     */
    AnimatorSet mCardAnim1 = null;
    AnimatorSet mCardAnim2 = null;
    AnimatorSet mCardAnim3 = null;
    private AnimatorSet mCardAnim4 = null;
    private AnimatorSet mCardAnim5 = null;
    private AnimatorSet mCardAnim6 = null;
    private AnimatorSet mCardAnim7 = null;
    private AnimatorSet mCardAnim8 = null;
    private AnimatorSet mCardAnim9 = null;
    private AnimatorSet mCardAnim10 = null;

    /**
     * Shared by the slide-out in MSG_REFRESH and the slide-in in MSG_EXIT_PROSTUDIO; whichever
     * starts ends the other first, and that end listener runs before the field is replaced.
     */
    AnimatorSet mProStudioAnim1 = null;

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the view; every
     * card update and every requeue happens inside handleMessage or the methods it calls.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    /* refresh screen info */
                    if (mCardType == null) {
                        // With no card type the poll stops itself: the flag is cleared and this
                        // case does not queue another MSG_REFRESH.
                        stopAutoRefresh();

                    } else {
                        try {
                            // Sound-mode cards read the selected preset name; the branches below
                            // follow the same pattern, each with its own catalog class and
                            // category title.
                            if (mCardType.equalsIgnoreCase("card_SpeakerSoundModeCards")) {
                                String value = PresetCatalog.getSelectedPresetName(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;
                                // The force flag is read and cleared on every sound-mode poll, so
                                // one set elsewhere triggers at most one plain refresh, and that
                                // only when the name itself is unchanged.
                                boolean flag = PresetCatalog.customFlagThree;
                                PresetCatalog.customFlagThree = false;

                                // The comparison ignores case, so a name differing from the last
                                // one only in case does not update the card; a null name never
                                // updates it.
                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    float[] eqGains = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                    // The index selects the same entry in the parallel catalog
                                    // lists (thumbnails, titles, colors, descriptions); an index
                                    // out of range throws inside the try, is caught below, and the
                                    // poll is requeued at the normal period.
                                    int index = PresetCatalog.findPresetIndex(getContext(), 0);

                                    int icon = PresetCatalog.smallThumbList.get(index).intValue();
                                    String title = PresetCatalog.titleList.get(index);
                                    int color = PresetCatalog.colorList.get(index).intValue();
                                    String description = PresetCatalog.descriptionList.get(index);
                                    EffectPreset mEffParams = PresetCatalog
                                            .getEffectByName(PresetCatalog.getSelectedPresetName(getContext()));

                                    // Bass and treble pass through unscaled and the dials map them
                                    // by 150/9; the surround, dialog and leveler levels are
                                    // multiplied by 100 so the fixed thresholds in refresh and
                                    // refreshAnimate apply, e.g. a surround level of 0.5 becomes
                                    // 50.
                                    float mBass = mEffParams.bassGain;
                                    float mTreble = mEffParams.trebleGain;
                                    float mFXProEnable = mEffParams.crystalizerLevel;
                                    float mSurround = mEffParams.surroundLevel * 100.0f;
                                    float mDialog = mEffParams.dialogPlusLevel * 100.0f;
                                    float mVolumeLeveler = mEffParams.volumeLeveler * 100.0f;
                                    String eq = EqualizerPresets.getLocalizedName(getContext(), mEffParams.eqName);
                                    int eq_id = EqualizerPresets.getIconId(getContext(), mEffParams.eqName);
                                    float[] gains = mEffParams.eqGains;

                                    // The category string becomes the card title, the preset title
                                    // the text line and the preset description the summary.
                                    refreshAnimate(icon, getResources().getString(R.string.sound_mode), title, color, description, eq, eq_id, gains, mBass, mTreble, mFXProEnable, mSurround, mVolumeLeveler, mDialog);
                                    // This break leaves the whole switch and skips the requeue at
                                    // the end of the case, because refreshAnimate has already
                                    // queued the next poll at twice the period.
                                    break;

                                } else if (flag) {
                                    /* flag was set: refresh without animation */
                                    float[] eqGains = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                    int index = PresetCatalog.findPresetIndex(getContext(), 0);

                                    int icon = PresetCatalog.smallThumbList.get(index).intValue();
                                    String title = PresetCatalog.titleList.get(index);
                                    int color = PresetCatalog.colorList.get(index).intValue();
                                    String description = PresetCatalog.descriptionList.get(index);
                                    EffectPreset mEffParams = PresetCatalog
                                            .getEffectByName(PresetCatalog.getSelectedPresetName(getContext()));

                                    float mBass = mEffParams.bassGain;
                                    float mTreble = mEffParams.trebleGain;
                                    float mFXProEnable = mEffParams.crystalizerLevel;
                                    float mSurround = mEffParams.surroundLevel * 100.0f;
                                    float mDialog = mEffParams.dialogPlusLevel * 100.0f;
                                    float mVolumeLeveler = mEffParams.volumeLeveler * 100.0f;
                                    String eq = EqualizerPresets.getLocalizedName(getContext(), mEffParams.eqName);
                                    int eq_id = EqualizerPresets.getIconId(getContext(), mEffParams.eqName);
                                    float[] gains = mEffParams.eqGains;

                                    // refresh queues the next poll at the normal period itself, so
                                    // this break also skips the shared requeue below.
                                    refresh(icon, getResources().getString(R.string.sound_mode), title, color, description, eq, eq_id, gains, mBass, mTreble, mFXProEnable, mSurround, mVolumeLeveler, mDialog);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_SpeakerRoarCards")) {
                                String value = RoarCards.getStateKey(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;

                                // Tuning mode: while proStudioShown is set, slide the card out and
                                // poll MSG_EXIT_PROSTUDIO until the flag clears. Mini-app cards
                                // never take part.
                                if (!mIsMiniApp && PresetCatalog.proStudioShown) {
                                    /* slide the card out, then check again after 160ms */
                                    /* stop running animation */
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        // isStarted exists from API 14 and is also true during an
                                        // animator's start delay; older levels fall back to
                                        // isRunning. end() jumps to the final state and runs the
                                        // end listener.
                                        if (mProStudioAnim1 != null && mProStudioAnim1.isStarted()) {
                                            mProStudioAnim1.end();
                                        }
                                    } else {
                                        if (mProStudioAnim1 != null && mProStudioAnim1.isRunning()) {
                                            mProStudioAnim1.end();
                                        }
                                    }

                                    // The card itself is the animation target.
                                    View layout = CardLayout.this;
                                    // Skipped once the card is already INVISIBLE, so later polls
                                    // during tuning mode do not restart the slide-out.
                                    if (layout != null && layout.getVisibility() != View.INVISIBLE) {

                                        mProStudioAnim1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.prostudio_slideleft_fadeout);
                                        mProStudioAnim1.setStartDelay(0);
                                        mProStudioAnim1.setTarget(layout);
                                        mProStudioAnim1.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                layout.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Once the card is INVISIBLE the visibility test on
                                                // every requeue fails, so polling pauses until the
                                                // slide-in makes it VISIBLE again; the inner
                                                // item_card view is also set GONE.
                                                layout.setVisibility(View.INVISIBLE);
                                                mProStudioAnim1 = null;
                                                View v = findViewById(R.id.item_card);
                                                if (v != null) {
                                                    v.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                        mProStudioAnim1.start();
                                    }

                                    // Removing before sending keeps at most one exit check queued,
                                    // however many polls pass through here.
                                    if (mHandler != null) {
                                        mHandler.removeMessages(MSG_EXIT_PROSTUDIO);
                                        mHandler.sendEmptyMessageDelayed(MSG_EXIT_PROSTUDIO, 160);
                                    }
                                }

                                // The state comparison still runs during tuning mode, so a change
                                // is applied to the card even while it is hidden or sliding out.
                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    int index = RoarCards.findIndex(getContext(), 0);

                                    int icon = RoarCards.smallThumbs.get(index).intValue();
                                    String title = RoarCards.titles.get(index);
                                    int color = RoarCards.colors.get(index).intValue();
                                    String description = RoarCards.descriptions.get(index);

                                    // Only the header fields carry data; the equalizer, gain and
                                    // level arguments are null or zero.
                                    refreshAnimate(icon, getResources().getString(R.string.roar), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_SpeakerSmartVolumeCards")) {
                                String value = SmartVolumeCards.getSelected(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;

                                // Same tuning-mode slide-out as the Roar branch above, sharing
                                // mProStudioAnim1 and the single queued exit check.
                                if (!mIsMiniApp && PresetCatalog.proStudioShown) {
                                    /* slide the card out, then check again after 160ms */
                                    /* stop running animation */
                                    if (Build.VERSION.SDK_INT >= 14) {
                                        if (mProStudioAnim1 != null && mProStudioAnim1.isStarted()) {
                                            mProStudioAnim1.end();
                                        }
                                    } else {
                                        if (mProStudioAnim1 != null && mProStudioAnim1.isRunning()) {
                                            mProStudioAnim1.end();
                                        }
                                    }

                                    View layout = CardLayout.this;
                                    if (layout != null && layout.getVisibility() != View.INVISIBLE) {

                                        mProStudioAnim1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.prostudio_slideleft_fadeout);
                                        mProStudioAnim1.setStartDelay(0);
                                        mProStudioAnim1.setTarget(layout);
                                        mProStudioAnim1.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                                layout.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                layout.setVisibility(View.INVISIBLE);
                                                mProStudioAnim1 = null;
                                                View v = findViewById(R.id.item_card);
                                                if (v != null) {
                                                    v.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                        mProStudioAnim1.start();
                                    }

                                    if (mHandler != null) {
                                        mHandler.removeMessages(MSG_EXIT_PROSTUDIO);
                                        mHandler.sendEmptyMessageDelayed(MSG_EXIT_PROSTUDIO, 160);
                                    }
                                }

                                // Smart-volume state is a string and follows the same
                                // changed-value rule as the sound-mode and Roar cards.
                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    int index = SmartVolumeCards.findIndex(getContext(), 0);

                                    int icon = SmartVolumeCards.smallThumbs.get(index).intValue();
                                    String title = SmartVolumeCards.titles.get(index);
                                    int color = SmartVolumeCards.colors.get(index).intValue();
                                    String description = SmartVolumeCards.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.smart_volume), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_CrystalVoiceSmartVolumeCards")) {
                                // The voice cards from here on take no part in tuning mode and
                                // only compare values.
                                String value = VoiceSvmCards.getState(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;

                                // A null state leaves the card as it is, though mCurrentValue is
                                // still set to null, so the next non-null state counts as a
                                // change.
                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    int index = VoiceSvmCards.findStateIndex(getContext(), 0);

                                    int icon = VoiceSvmCards.smallThumbIds.get(index).intValue();
                                    String title = VoiceSvmCards.titles.get(index);
                                    int color = VoiceSvmCards.colors.get(index).intValue();
                                    String description = VoiceSvmCards.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.smart_voice), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            }  else if (mCardType.equalsIgnoreCase("card_CrystalVoiceVoiceFocusCards")) {
                                String value = OmniFocusCards2.getSelected(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;

                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    int index = OmniFocusCards2.findIndex(getContext(), 0);

                                    int icon = OmniFocusCards2.smallThumbs.get(index).intValue();
                                    String title = OmniFocusCards2.titles.get(index);
                                    int color = OmniFocusCards2.colors.get(index).intValue();
                                    String description = OmniFocusCards2.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.voice_focus), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_CrystalVoiceMicBeamCards")) {
                                String value = OmniFocusCards.getState(getContext());
                                String lastValue = mCurrentValue;
                                mCurrentValue = value;

                                if (value != null && !value.equalsIgnoreCase(lastValue)) {
                                    int index = OmniFocusCards.findStateIndex(getContext(), 0);

                                    int icon = OmniFocusCards.smallThumbIds.get(index).intValue();
                                    String title = OmniFocusCards.titles.get(index);
                                    int color = OmniFocusCards.colors.get(index).intValue();
                                    String description = OmniFocusCards.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.mic_beam), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_CrystalVoiceVoiceEffectCards")) {
                                // Voice-effect state is an int compared against mCurrentIndex; the
                                // first poll animates unless startAutoRefresh was given the
                                // current effect as its index.
                                int value = VoiceFxCards.getVoiceEffect(getContext());
                                int lastValue = mCurrentIndex;
                                mCurrentIndex = value;

                                if (value != lastValue) {
                                    int index = VoiceFxCards.findEffectIndex(getContext(), 0);

                                    int icon = VoiceFxCards.smallThumbIds.get(index).intValue();
                                    String title = VoiceFxCards.titles.get(index);
                                    int color = VoiceFxCards.colors.get(index).intValue();
                                    String description = VoiceFxCards.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.voice_fx), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }

                            } else if (mCardType.equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
                                // Megaphone level is an int too and uses the same index comparison
                                // as the voice-effect card.
                                int value = MorphVoiceCards.getLevel(getContext());
                                int lastValue = mCurrentIndex;
                                mCurrentIndex = value;

                                if (value != lastValue) {
                                    int index = MorphVoiceCards.findIndex(getContext(), 0);

                                    int icon = MorphVoiceCards.smallThumbs.get(index).intValue();
                                    String title = MorphVoiceCards.titles.get(index);
                                    int color = MorphVoiceCards.colors.get(index).intValue();
                                    String description = MorphVoiceCards.descriptions.get(index);

                                    refreshAnimate(icon, getResources().getString(R.string.megaphone_fx), title, color, description, null, 0, null, 0, 0, 0, 0, 0, 0);
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            // Any failure while building the card is only printed; control falls
                            // through to the requeue below, so polling continues.
                            e.printStackTrace();
                        }

                        // Reached when nothing changed, when an exception was caught, or for an
                        // unrecognized card type; the branches that updated the card have already
                        // left the switch with their own requeue.
                        if (mHandler != null) {
                            mHandler.removeMessages(MSG_REFRESH);
                            if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                                mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
                            }
                        }
                    }
                    break;

                // Queued only by the tuning-mode branches above; it requeues itself every 160 ms
                // until the flag clears.
                case MSG_EXIT_PROSTUDIO:
                    /* exit tuning mode */

                    if (!mIsMiniApp) {
                        // Once the flag is clear this message is not requeued again; if the card
                        // is already VISIBLE nothing else happens.
                        boolean b = !PresetCatalog.proStudioShown;
                        if (b) {
                            /* slide the card back in */
                            if (Build.VERSION.SDK_INT >= 14) {
                                if (mProStudioAnim1 != null && mProStudioAnim1.isStarted()) {
                                    mProStudioAnim1.end();
                                }
                            } else {
                                if (mProStudioAnim1 != null && mProStudioAnim1.isRunning()) {
                                    mProStudioAnim1.end();
                                }
                            }

                            View layout = CardLayout.this;
                            // Slides in only when the card is not VISIBLE, which is the state the
                            // slide-out leaves it in.
                            if (layout != null && layout.getVisibility() != View.VISIBLE) {

                                mProStudioAnim1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.prostudio_slideright_fadein);
                                mProStudioAnim1.setStartDelay(0);
                                mProStudioAnim1.setTarget(layout);
                                mProStudioAnim1.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // Made VISIBLE as soon as the slide-in starts, so the
                                        // visibility test on requeues passes again, and the inner
                                        // item_card view that the slide-out set GONE is shown.
                                        layout.setVisibility(View.VISIBLE);
                                        View v = findViewById(R.id.item_card);
                                        if (v != null) {
                                            v.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        layout.setVisibility(View.VISIBLE);
                                        mProStudioAnim1 = null;
                                    }
                                });
                                mProStudioAnim1.start();
                            }

                        } else if (mHandler != null) {
                            /* check again later */
                            mHandler.removeMessages(MSG_EXIT_PROSTUDIO);
                            mHandler.sendEmptyMessageDelayed(MSG_EXIT_PROSTUDIO, 160);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Caller-supplied callback run after the summary line is updated; exceptions it throws are
     * printed and ignored.
     */
    Runnable mExpandRunnable = null;

    public CardLayout(Context context) {
        this(context, null);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Caches orientation and screen size at construction; onConfigurationChanged updates them
        // later.
        updateOrientation();
    }

    /**
     * Writes the new card content at once, with no animation, then requeues the poll at the normal
     * period; each view missing from the layout is skipped by its null check.
     */
    final void refresh(int icon, String name, String description, int color, String summary, String eq, int eq_id,
                       float[] gains, float bass, float treble, float crystalizer, float surround, float volumeleveler,
                       float dialogplus) {
        try {
            ViewHolder vh = this.mViewHolder;
            if (vh != null) {
                if (vh.icon != null) {
                    vh.icon.setImageResource(icon);
                }
                if (vh.title != null) {
                    vh.title.setText(name);
                }
                if (vh.text != null) {
                    vh.text.setText(description);
                }
                if (vh.description != null) {
                    vh.description.setText(summary);
                    // A null or empty summary hides the line entirely (GONE), so it takes no space
                    // in the card.
                    if (summary == null || summary.isEmpty()) {
                        vh.description.setVisibility(View.GONE);
                    } else {
                        vh.description.setVisibility(View.VISIBLE);
                    }
                }

                if (vh.eq_dial != null) {
                    // Draws the equalizer curve for ten bands at positions 0 to 9 with the given
                    // gains; before layout both sizes are 0 and a 48 dp square is used, otherwise
                    // the measured size, taken as soon as either side is positive.
                    int width = (int) Utils.dpToPx(48);
                    int height = (int) Utils.dpToPx(48);
                    if (vh.eq_dial.getWidth() > 0 || vh.eq_dial.getHeight() > 0) {
                        width = vh.eq_dial.getWidth();
                        height = vh.eq_dial.getHeight();
                    }
                    vh.eq_dial.setImageBitmap(
                            EQView3.EQImage.getBitmap(width, height, new float[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, gains));
                }
                if (vh.bass_dial != null) {
                    // The gain is scaled so that 9 maps to 150: a bass of 3 gives 50, and -9 gives
                    // -150.
                    vh.bass_dial.setDialValue(Utils.roundPixels(150.0f * bass / 9.0f), -1, true);
                }
                if (vh.treble_dial != null) {
                    vh.treble_dial.setDialValue(Utils.roundPixels(150.0f * treble / 9.0f), -1, true);
                }
                if (vh.surround_dial != null) {
                    // The dial snaps to one of three positions chosen by the bands below: under 33
                    // gives 0, 33 to under 66 gives 180, 66 and above 360. Example: a surround of
                    // 50 (a level of 0.5) sets the dial to 180.
                    float deg = 360.0f * surround / 166.0f;
                    if (surround < 33) {
                        deg = 0;
                    } else if (surround < 66) {
                        deg = 180;
                    } else {
                        deg = 360;
                    }
                    vh.surround_dial.setDialValue(Utils.roundPixels(deg), -1, false);
                }
                if (vh.dialogplus_dial != null) {
                    // Same snapping with bands at 50 and 100: a dialog level of 75 gives 180 and
                    // 100 gives 360.
                    float deg = 360.0f * dialogplus / 100.0f;
                    if (dialogplus < 50) {
                        deg = 0;
                    } else if (dialogplus < 100) {
                        deg = 180;
                    } else {
                        deg = 360;
                    }
                    vh.dialogplus_dial.setDialValue(Utils.roundPixels(deg), -1, false);
                }

                if (vh.eq_value != null) {
                    vh.eq_value.setText(eq);
                }
                if (vh.bass_value != null) {
                    // Formatted with a sign by Utils; the dial above takes the scaled value, the
                    // label the raw gain.
                    vh.bass_value.setText(Utils.formatSignedRounded(bass));
                }
                if (vh.treble_value != null) {
                    vh.treble_value.setText(Utils.formatSignedRounded(treble));
                }
                if (vh.surround_value != null) {
                    // The label uses four bands while the dial uses three: a surround of 100 shows
                    // the dial at 360 with surround_2, and only 120 or more reaches surround_3.
                    if (surround < 33) {
                        vh.surround_value.setText(R.string.surround_0);
                    } else if (surround < 66) {
                        vh.surround_value.setText(R.string.surround_1);
                    } else if (surround < 120) {
                        vh.surround_value.setText(R.string.surround_2);
                    } else {
                        vh.surround_value.setText(R.string.surround_3);
                    }
                }
                if (vh.dialogplus_value != null) {
                    if (dialogplus < 50) {
                        vh.dialogplus_value.setText(R.string.dialogplus_0);
                    } else if (dialogplus < 100) {
                        vh.dialogplus_value.setText(R.string.dialogplus_1);
                    } else {
                        vh.dialogplus_value.setText(R.string.dialogplus_2);
                    }
                }

                if (vh.text != null) {
                    // Selecting the text view lets a marquee ellipsize, if the layout sets one,
                    // start scrolling.
                    vh.text.setSelected(true);
                }
                // Runs after every view has its new content, caught separately so a failing
                // callback is only printed.
                try {
                    if (mExpandRunnable != null) {
                        mExpandRunnable.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Done outside the try, so even a failed update keeps the poll going when all conditions
        // hold.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_REFRESH);
            if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
            }
        }
    }

    /**
     * Animated version of refresh: ends any running card animations, then fades and slides the
     * icon in at once, the text after 100 ms and the summary after 300 ms, each getting its new
     * content only when its own animation starts. The title and the infographic values change
     * immediately, and the next poll is queued at twice the normal period.
     */
    final void refreshAnimate(int icon, String name, String description, int color, String summary, String eq,
                              int eq_id, float[] gains, float bass, float treble, float crystalizer, float surround,
                              float volumeleveler, float dialogplus) {
        try {
            // end() finishes each set at its final state and runs its end listener, which nulls
            // the field, so a quick second change does not leave a view half faded before the new
            // sets start.
            if (Build.VERSION.SDK_INT >= 14) {
                if (this.mCardAnim1 != null && this.mCardAnim1.isStarted()) {
                    this.mCardAnim1.end();
                }
                if (this.mCardAnim2 != null && this.mCardAnim2.isStarted()) {
                    this.mCardAnim2.end();
                }
                if (this.mCardAnim3 != null && this.mCardAnim3.isStarted()) {
                    this.mCardAnim3.end();
                }
                if (this.mCardAnim4 != null && this.mCardAnim4.isStarted()) {
                    this.mCardAnim4.end();
                }
                if (this.mCardAnim5 != null && this.mCardAnim5.isStarted()) {
                    this.mCardAnim5.end();
                }
                if (this.mCardAnim6 != null && this.mCardAnim6.isStarted()) {
                    this.mCardAnim6.end();
                }
                if (this.mCardAnim7 != null && this.mCardAnim7.isStarted()) {
                    this.mCardAnim7.end();
                }
                if (this.mCardAnim8 != null && this.mCardAnim8.isStarted()) {
                    this.mCardAnim8.end();
                }
                if (this.mCardAnim9 != null && this.mCardAnim9.isStarted()) {
                    this.mCardAnim9.end();
                }
                if (this.mCardAnim10 != null && this.mCardAnim10.isStarted()) {
                    this.mCardAnim10.end();
                }
            } else {
                if (this.mCardAnim1 != null && this.mCardAnim1.isRunning()) {
                    this.mCardAnim1.end();
                }
                if (this.mCardAnim2 != null && this.mCardAnim2.isRunning()) {
                    this.mCardAnim2.end();
                }
                if (this.mCardAnim3 != null && this.mCardAnim3.isRunning()) {
                    this.mCardAnim3.end();
                }
                if (this.mCardAnim4 != null && this.mCardAnim4.isRunning()) {
                    this.mCardAnim4.end();
                }
                if (this.mCardAnim5 != null && this.mCardAnim5.isRunning()) {
                    this.mCardAnim5.end();
                }
                if (this.mCardAnim6 != null && this.mCardAnim6.isRunning()) {
                    this.mCardAnim6.end();
                }
                if (this.mCardAnim7 != null && this.mCardAnim7.isRunning()) {
                    this.mCardAnim7.end();
                }
                if (this.mCardAnim8 != null && this.mCardAnim8.isRunning()) {
                    this.mCardAnim8.end();
                }
                if (this.mCardAnim9 != null && this.mCardAnim9.isRunning()) {
                    this.mCardAnim9.end();
                }
                if (this.mCardAnim10 != null && this.mCardAnim10.isRunning()) {
                    this.mCardAnim10.end();
                }
            }

            ViewHolder vh = this.mViewHolder;
            // name / title
            if (vh.title != null) {
                // The title changes straight away, with no animation.
                vh.title.setText(name);
            }
            // icon / small_thumb
            if (vh.icon != null) {
                final ImageView v = vh.icon;
                this.mCardAnim1 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slidedown_fadein);
                this.mCardAnim1.setStartDelay(0);
                this.mCardAnim1.setTarget(v);
                this.mCardAnim1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        v.setVisibility(View.VISIBLE);
                        // The view starts transparent and the new image is swapped in only here,
                        // so the old image stays visible until this animation starts.
                        v.setAlpha(0.0f);
                        if (vh.icon != null) {
                            vh.icon.setImageResource(icon);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.VISIBLE);
                        mCardAnim1 = null;
                    }
                });
                this.mCardAnim1.start();
            }
            // description / text
            if (vh.text != null) {
                final TextView v = vh.text;
                this.mCardAnim2 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
                // Starts 100 ms after the icon, so the parts enter one after another.
                this.mCardAnim2.setStartDelay(100);
                this.mCardAnim2.setTarget(v);
                this.mCardAnim2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        v.setVisibility(View.VISIBLE);
                        v.setAlpha(0.0f);
                        if (vh.text != null) {
                            // The text is swapped and selected at animation start, so the marquee,
                            // if any, restarts with the new text.
                            vh.text.setText(description);
                        }
                        if (vh.text != null) {
                            vh.text.setSelected(true);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.VISIBLE);
                        mCardAnim2 = null;
                    }
                });
                this.mCardAnim2.start();
            }
            // summary / description
            if (vh.description != null) {
                final TextView v = vh.description;
                // With no summary the line is cleared and hidden at once and the callback runs
                // now, instead of after an animation.
                if (summary == null || summary.isEmpty()) {
                    if (vh.description != null) {
                        vh.description.setText(summary);
                    }
                    v.setVisibility(View.GONE);
                    try {
                        if (mExpandRunnable != null) {
                            mExpandRunnable.run();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    this.mCardAnim3 = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.card_slideright_fadein);
                    // Starts 300 ms in, after the icon and text; the callback waits for this
                    // animation's end, so it runs once the summary is shown.
                    this.mCardAnim3.setStartDelay(300);
                    this.mCardAnim3.setTarget(v);
                    this.mCardAnim3.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            v.setVisibility(View.VISIBLE);
                            v.setAlpha(0.0f);
                            if (vh.description != null) {
                                vh.description.setText(summary);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.VISIBLE);
                            mCardAnim3 = null;
                            try {
                                if (mExpandRunnable != null) {
                                    mExpandRunnable.run();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    this.mCardAnim3.start();
                }
            }

            // The infographic part matches refresh: the same 48 dp fallback, 150/9 gain scale and
            // band thresholds, applied without animation.
            if (vh.eq_dial != null) {
                int width = (int) Utils.dpToPx(48);
                int height = (int) Utils.dpToPx(48);
                if (vh.eq_dial.getWidth() > 0 || vh.eq_dial.getHeight() > 0) {
                    width = vh.eq_dial.getWidth();
                    height = vh.eq_dial.getHeight();
                }
                vh.eq_dial.setImageBitmap(
                        EQView3.EQImage.getBitmap(width, height, new float[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, gains));
            }
            if (vh.bass_dial != null) {
                vh.bass_dial.setDialValue(Utils.roundPixels(150.0f * bass / 9.0f), -1, true);
            }
            if (vh.treble_dial != null) {
                vh.treble_dial.setDialValue(Utils.roundPixels(150.0f * treble / 9.0f), -1, true);
            }
            if (vh.surround_dial != null) {
                float deg = 360.0f * surround / 166.0f;
                if (surround < 33) {
                    deg = 0;
                } else if (surround < 66) {
                    deg = 180;
                } else {
                    deg = 360;
                }
                vh.surround_dial.setDialValue(Utils.roundPixels(deg), -1, false);
            }
            if (vh.dialogplus_dial != null) {
                float deg = 360.0f * dialogplus / 100.0f;
                if (dialogplus < 50) {
                    deg = 0;
                } else if (dialogplus < 100) {
                    deg = 180;
                } else {
                    deg = 360;
                }
                vh.dialogplus_dial.setDialValue(Utils.roundPixels(deg), -1, false);
            }

            if (vh.eq_value != null) {
                vh.eq_value.setText(eq);
            }
            if (vh.bass_value != null) {
                vh.bass_value.setText(Utils.formatSignedRounded(bass));
            }
            if (vh.treble_value != null) {
                vh.treble_value.setText(Utils.formatSignedRounded(treble));
            }
            if (vh.surround_value != null) {
                if (surround < 33) {
                    vh.surround_value.setText(R.string.surround_0);
                } else if (surround < 66) {
                    vh.surround_value.setText(R.string.surround_1);
                } else if (surround < 120) {
                    vh.surround_value.setText(R.string.surround_2);
                } else {
                    vh.surround_value.setText(R.string.surround_3);
                }
            }
            if (vh.dialogplus_value != null) {
                if (dialogplus < 50) {
                    vh.dialogplus_value.setText(R.string.dialogplus_0);
                } else if (dialogplus < 100) {
                    vh.dialogplus_value.setText(R.string.dialogplus_1);
                } else {
                    vh.dialogplus_value.setText(R.string.dialogplus_2);
                }
            }

        } catch (Exception e) {
            // A failure is printed only; the requeue below still runs.
            e.printStackTrace();
        }

        if (mHandler != null) {
            mHandler.removeMessages(MSG_REFRESH);
            if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                // Twice the normal period (1600 ms) leaves room for the 300 ms-delayed summary
                // animation before the next check; handleMessage breaks out after calling this
                // method, so this is the only requeue for that poll.
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH, 2 * POLL_INTERVAL);
            }
        }
    }

    /**
     * Translation in dp: pixels divided by density, e.g. 150 px at density 1.5 gives 100 dp;
     * setDipX is the inverse.
     */
    public float getDipX() {
        final float scale = getResources().getDisplayMetrics().density;
        return getTranslationX() / scale;
    }

    public float getDipY() {
        final float scale = getResources().getDisplayMetrics().density;
        return getTranslationY() / scale;
    }

    /**
     * Translation as a fraction of the view's width, using 1280 before layout: 640 px on a view
     * not yet laid out gives 0.5.
     */
    public float getPercentageX() {
        int width = getWidth();
        if (width <= 0) {
            width = 1280;
        }
        return getTranslationX() / width;
    }

    /**
     * Same as getPercentageX but with the height and a 720 fallback.
     */
    public float getPercentageY() {
        int height = getHeight();
        if (height <= 0) {
            height = 720;
        }
        return getTranslationY() / height;
    }

    /**
     * Height available to the app in pixels: from API 13, when both dp sizes are known,
     * screenHeightDp is converted to pixels and rounded to nearest by adding 0.5 before
     * truncating, e.g. 640 dp at density 2.625 gives 1680; otherwise the raw display height.
     */
    public int getScreenHeight() {
        final Configuration mConfiguration = getResources().getConfiguration();
        final DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

        int w = mDisplayMetrics.widthPixels;
        int h = mDisplayMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= 13
                && mConfiguration.screenWidthDp > 0
                && mConfiguration.screenHeightDp > 0) {
            w = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenWidthDp,
                    mDisplayMetrics) + 0.5f);
            h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenHeightDp,
                    mDisplayMetrics) + 0.5f);
        }

        return h;
    }

    /**
     * Uses the size cached by updateOrientation and measures again only if it is not positive; the
     * result is a fraction, e.g. 540 px over 1080 gives 0.5.
     */
    public float getScreenPercentageX() {
        int width = this.mScreenWidth;
        if (width <= 0) {
            width = getScreenWidth();
        }
        return getTranslationX() / width;
    }

    public float getScreenPercentageY() {
        int height = this.mScreenHeight;
        if (height <= 0) {
            height = getScreenHeight();
        }
        return getTranslationY() / height;
    }

    /**
     * Width counterpart of getScreenHeight, with the same API 13 dp conversion and rounding.
     */
    public int getScreenWidth() {
        final Configuration mConfiguration = getResources().getConfiguration();
        final DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();

        int w = mDisplayMetrics.widthPixels;
        int h = mDisplayMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= 13
                && mConfiguration.screenWidthDp > 0
                && mConfiguration.screenHeightDp > 0) {
            w = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenWidthDp,
                    mDisplayMetrics) + 0.5f);
            h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenHeightDp,
                    mDisplayMetrics) + 0.5f);
        }

        return w;
    }

    @Override
    protected void onAttachedToWindow() {
        // Attaching can be the last condition to become true, so the poll is queued after half the
        // period (400 ms) if the others already hold.
        super.onAttachedToWindow();
        mIsAttachedToWindow = true;

        if (mHandler != null) {
            mHandler.removeMessages(MSG_REFRESH);
            if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL/2);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SbxLog.logVerbose(TAG, "[onConfigurationChanged]");

        super.onConfigurationChanged(newConfig);
        // Rereads orientation and screen size so the screen-percentage methods use the new
        // dimensions.
        updateOrientation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttachedToWindow = false;

        if (mHandler != null) {
            // Only MSG_REFRESH is removed; a queued MSG_EXIT_PROSTUDIO still runs after detach.
            mHandler.removeMessages(MSG_REFRESH);
        }
    }

    /**
     * Called for changes to this view or an ancestor; a VISIBLE report is checked against every
     * ancestor up the view tree, since one of them may still be hidden.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == VISIBLE) {
            try {
                View v = this;
                int n = 0;
                // Walks parents while they are Views, stopping at the root whose parent is not a
                // View; n counts levels for the log, 1 being the direct parent.
                while (v != null && v.getParent() instanceof View) {
                    v = (View) v.getParent();
                    if (v == null) {
                        break;
                    }
                    ++n;
                    if (v.getVisibility() != VISIBLE) {
                        SbxLog.logDebug(TAG, "[onVisibilityChanged] parent " + n + " is not visible.");
                        // Treated as invisible so polling stays stopped while any ancestor is
                        // hidden.
                        visibility = INVISIBLE;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (visibility == VISIBLE) {
            // mIsParentVisible also records this view's own visibility, since changedView may be
            // this view.
            mIsParentVisible = true;

            if (mHandler != null) {
                mHandler.removeMessages(MSG_REFRESH);
                if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL/2);
                }
            }

        } else {
            // Any hidden level stops polling at once by removing the pending message.
            mIsParentVisible = false;

            if (mHandler != null) {
                mHandler.removeMessages(MSG_REFRESH);
            }
        }
    }

    /**
     * Called as the hosting window is shown or hidden; showing queues a poll after 400 ms if the
     * other conditions hold, hiding removes it.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE) {
            mIsWindowVisible = true;

            if (mHandler != null) {
                mHandler.removeMessages(MSG_REFRESH);
                if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL/2);
                }
            }

        } else {
            mIsWindowVisible = false;

            if (mHandler != null) {
                mHandler.removeMessages(MSG_REFRESH);
            }
        }
    }

    /**
     * Converts dp to pixels, e.g. 100 dp at density 1.5 moves the view 150 px.
     */
    public void setDipX(float value) {
        final float scale = getResources().getDisplayMetrics().density;
        setTranslationX(scale * value);
    }

    public void setDipY(float value) {
        final float scale = getResources().getDisplayMetrics().density;
        setTranslationY(scale * value);
    }

    /**
     * Replaces any earlier callback; null turns the callback off.
     */
    public void setExpandRunnable(Runnable runnable) {
        this.mExpandRunnable = runnable;
    }

    /**
     * value is a percentage of the view width, 1280 before layout: 50 on a view not yet laid out
     * translates it by 640 px.
     */
    public void setPercentageX(float value) {
        int width = getWidth();
        if (width <= 0) {
            width = 1280;
        }
        setTranslationX(value * width / 100.0f);
    }

    public void setPercentageY(float value) {
        int height = getHeight();
        if (height <= 0) {
            height = 720;
        }
        setTranslationY(value * height / 100.0f);
    }

    /**
     * value is a percentage of the cached screen width, measured again if the cache is not
     * positive: 25 on a 1080 px wide screen translates by 270 px.
     */
    public void setScreenPercentageX(float value) {
        int width = this.mScreenWidth;
        if (width <= 0) {
            width = getScreenWidth();
        }
        setTranslationX(value * width / 100.0f);
    }

    /**
     * Height counterpart of setScreenPercentageX.
     */
    public void setScreenPercentageY(float value) {
        int height = this.mScreenHeight;
        if (height <= 0) {
            height = getScreenHeight();
        }
        setTranslationY(value * height / 100.0f);
    }

    /**
     * Begins polling for one card. value and index should hold the current state, since the first
     * poll compares against them: passing the current value skips the first animation, while null
     * or -1 usually makes the first poll animate the card. miniApp turns off the tuning-mode slide
     * for this card.
     */
    public void startAutoRefresh(String type, String value, int index, boolean miniApp) {
        SbxLog.logVerbose(TAG, "[startAutoRefresh]");

        mCardType = type;
        mCurrentValue = value;
        mCurrentIndex = index;

        // Each call looks the children up again; ids absent from the inflated layout leave null
        // fields, which the refresh methods skip.
        mViewHolder.icon = (ImageView) findViewById(R.id.item_icon);
        mViewHolder.title = (TextView) findViewById(R.id.item_title);
        mViewHolder.text = (TextView) findViewById(R.id.item_text);
        mViewHolder.description = (TextView) findViewById(R.id.item_description);
        mViewHolder.eq_frame = findViewById(R.id.infographic_eq_frame);
        mViewHolder.bass_frame = findViewById(R.id.infographic_bass_frame);
        mViewHolder.treble_frame = findViewById(R.id.infographic_treble_frame);
        mViewHolder.surround_frame = findViewById(R.id.infographic_surround_frame);
        mViewHolder.dialogplus_frame = findViewById(R.id.infographic_dialogplus_frame);
        mViewHolder.eq_dial = (ImageView) findViewById(R.id.infographic_eq_dial);
        mViewHolder.bass_dial = (DialIndicatorView) findViewById(R.id.infographic_bass_dial);
        mViewHolder.treble_dial = (DialIndicatorView) findViewById(R.id.infographic_treble_dial);
        mViewHolder.surround_dial = (DialIndicatorView) findViewById(R.id.infographic_surround_dial);
        mViewHolder.dialogplus_dial = (DialIndicatorView) findViewById(R.id.infographic_dialogplus_dial);
        mViewHolder.eq_value = (TextView) findViewById(R.id.infographic_eq_value);
        mViewHolder.bass_value = (TextView) findViewById(R.id.infographic_bass_value);
        mViewHolder.treble_value = (TextView) findViewById(R.id.infographic_treble_value);
        mViewHolder.surround_value = (TextView) findViewById(R.id.infographic_surround_value);
        mViewHolder.dialogplus_value = (TextView) findViewById(R.id.infographic_dialogplus_value);
        mViewHolder.expandbutton = (ImageButton) findViewById(R.id.item_expand);

        // The flag is set before the check below so the poll can be queued in this same call; if
        // another condition fails, a later attach or visibility callback queues it.
        mIsAutoRefreshRunning = true;
        this.mIsMiniApp = miniApp;
        if (mHandler != null) {
            mHandler.removeMessages(MSG_REFRESH);
            if (mIsAutoRefreshRunning && mIsAttachedToWindow && mIsWindowVisible && mIsParentVisible && CardLayout.this.getVisibility() == VISIBLE) {
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH, POLL_INTERVAL);
            }
        }
    }

    /**
     * The cleared flag stops every callback from requeueing until startAutoRefresh runs again;
     * mCardType and the remembered values are kept.
     */
    public void stopAutoRefresh() {
        SbxLog.logVerbose(TAG, "[stopAutoRefresh]");

        mIsAutoRefreshRunning = false;

        if (mHandler != null) {
            mHandler.removeMessages(MSG_REFRESH);
        }
    }

    /**
     * Reads the current orientation and caches the screen size. Orientation 2 is
     * Configuration.ORIENTATION_LANDSCAPE; anything else, including undefined, counts as portrait.
     */
    protected void updateOrientation() {
        Configuration mConfiguration = getResources().getConfiguration();
        // Only logged; the size is recomputed either way.
        if (mOrientation == mConfiguration.orientation) {
            SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }

        final DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
        int w = mDisplayMetrics.widthPixels;
        int h = mDisplayMetrics.heightPixels;

        // Both branches cache the raw display size; only mOrientation differs between them.
        if (mConfiguration.orientation == 2) {
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            mOrientation = ORIENTATION_LANDSCAPE;
            this.mScreenWidth = w;
            this.mScreenHeight = h;
        } else {
            SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
            mOrientation = ORIENTATION_PORTRAIT;
            this.mScreenWidth = w;
            this.mScreenHeight = h;
        }

        // From API 13 the cached size is replaced by the configuration's dp size converted to
        // pixels and rounded to nearest, as in getScreenWidth.
        if (Build.VERSION.SDK_INT >= 13
                && mConfiguration.screenWidthDp > 0
                && mConfiguration.screenHeightDp > 0) {
            this.mScreenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenWidthDp,
                    mDisplayMetrics) + 0.5f);
            this.mScreenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mConfiguration.screenHeightDp,
                    mDisplayMetrics) + 0.5f);
            SbxLog.logDebug(TAG, "[updateOrientation] sw" + mConfiguration.smallestScreenWidthDp + " " + mConfiguration.screenWidthDp + "x" + mConfiguration.screenHeightDp);
        }
    }

    /**
     * Plain holder for the child views, filled by startAutoRefresh; a field stays null when its id
     * is not in the card layout.
     */
    class ViewHolder {

        TextView title;
        ImageView icon;
        TextView text;
        TextView description;
        View eq_frame;
        View bass_frame;
        View treble_frame;
        View surround_frame;
        View dialogplus_frame;
        ImageView eq_dial;
        DialIndicatorView bass_dial;
        DialIndicatorView treble_dial;
        DialIndicatorView surround_dial;
        DialIndicatorView dialogplus_dial;
        TextView eq_value;
        TextView bass_value;
        TextView treble_value;
        TextView surround_value;
        TextView dialogplus_value;
        ImageButton expandbutton;

        ViewHolder() {
            this.title = null;
            this.icon = null;
            this.text = null;
            this.description = null;
            this.eq_frame = null;
            this.bass_frame = null;
            this.treble_frame = null;
            this.surround_frame = null;
            this.dialogplus_frame = null;
            this.eq_dial = null;
            this.bass_dial = null;
            this.treble_dial = null;
            this.surround_dial = null;
            this.dialogplus_dial = null;
            this.eq_value = null;
            this.bass_value = null;
            this.treble_value = null;
            this.surround_value = null;
            this.dialogplus_value = null;
            this.expandbutton = null;
        }
    }
}
