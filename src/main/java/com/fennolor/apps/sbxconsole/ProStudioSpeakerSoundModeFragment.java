/*
 * Fragment that edits one sound effect preset through three pager tabs: an EQ graph with a preset
 * spinner plus bass and treble sliders, a surround dial and a dialog+ dial. It runs either inside
 * an activity or, when isActivityHosted is false, against a host context and a container view kept
 * in rootView. Several lifecycle callbacks skip their super calls in that second mode.
 * onActivityCreated loads the presets from the PresetCatalog statics, binds the views, attaches
 * listener objects built around this fragment, pushes the working preset into the controls and
 * opens the saved tab. savePreset stores an edit in custom slot 0 as PersonalSound and enters edit
 * mode, where a revert control is offered. revertPreset restores the base preset and leaves edit
 * mode.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolor.apps.sbxconsole.widget.DialSeekBarView;
import com.fennolor.apps.sbxconsole.widget.EQView3;
import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;
import com.fennolor.apps.sbxconsole.widget.SlideSeekBarView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/* 
 * ***********************************************************
 * ProStudio speaker sound mode fragment.
 * ***********************************************************
 */
public class ProStudioSpeakerSoundModeFragment extends Fragment {

	// Constants
	private static final String 
		TAG = "SbxConsole.ProStudioSpeakerSoundModeFragment",
		ARG_POSITION = "position", 
		ARG_TAB = "tab",
		ARG_ACTIONMODE = "actionmode",
		ARG_EDITMODE = "editmode";
	/**
	 * MSG_STATUS_POSTER is the handler message that onResume sends. The three tab indices are the
	 * only positions selectTab acts on, and onActivityCreated clamps restored tabs to that range.
	 * The two screen sizes are dp values that onCreate compares with the configuration to detect
	 * multi-window.
	 */
	private static final int
		MSG_STATUS_POSTER = 1,
		SET_EQ_TAB = 0,
		SET_SURROUND_TAB = 1,
		SET_DIALOGPLUS_TAB = 2,
		SCREEN_GALAXYNOTE_WIDTH = 480,
		SCREEN_GALAXYNOTE_HEIGHT = 640;

	
	/**
	 * Device class flags. onActivityCreated sets them from smallestScreenWidthDp on API 13 and up,
	 * and forces phone when not activity-hosted. Either tablet flag narrows the tab strip to 3/5
	 * of its width.
	 */
	private boolean 
		isLandscapeTablet = false,
		isPortraitTablet = false,
		isPhone = true;
	/**
	 * Non-null only when the fragment is not activity-hosted. setActivityHosted sets it, onDestroy
	 * clears it, and getHostContext returns it in place of getActivity().
	 */
	public Context hostContext = null;  
	/**
	 * Stays false until the last step of onActivityCreated. While it is false, the select*Tab
	 * methods and selectTab act even when the requested tab is already current, and the pager
	 * jumps without smooth scrolling.
	 */
	private boolean initialized = false;	
	private boolean hasSelectionFragment = true;
	/**
	 * Decides whether lifecycle super calls run, which root the views are found under, and whether
	 * edit mode is shown through the options menu or through the animated revert frame.
	 */
	boolean isActivityHosted = true;
	/**
	 * Holds the container passed to onCreateView when not activity-hosted; onActivityCreated looks
	 * up every view under it instead of getView().
	 */
	View rootView = null;
	/**
	 * Pixel size of the window. updateOrientation recomputes it, and onActivityCreated uses
	 * screenWidth to size the tabs.
	 */
	public int 
		screenWidth, 
		screenHeight;
	/**
	 * Index into PresetCatalog.titleList that picks the status text. It is saved under
	 * ARG_POSITION.
	 */
	private int presetIndex = 0;	
	/**
	 * Set through setPageFragment. When it is a MainSpeakerFragment, each tab switch forwards the
	 * new tab index to it as its sub-position.
	 */
	private Fragment currentPage = null;
	private boolean isMultiWindow = false;
	/**
	 * isFreshStart and isRestoring only carry meaning while onActivityCreated runs. Both are reset
	 * to false at its end.
	 */
	private boolean isFreshStart = true;
	private boolean isRestoring = false;
	/**
	 * Stays -1 until the first updateOrientation call, which then holds one of the two
	 * Configuration orientation constants.
	 */
	private int orientation = -1;

	private Menu menu = null;
	/**
	 * Only read by onSaveInstanceState, which records whether an action mode exists.
	 */
	ActionMode actionMode = null;
	private ProStudioActionCallback pendingEdit = null;	
	/**
	 * True while a revert is offered. onPrepareOptionsMenu shows the revert item from it, and it
	 * is saved under ARG_EDITMODE.
	 */
	private boolean editMode = false;	

	private PagerSlidingTabStrip tabStrip = null;
	private ViewPager pager = null; 
	private ProStudioPagerAdapter pagerAdapter = null;
	private TabPageChangeListener pageChangeListener = null;

	LinearLayout eqTabPage = null;
	FrameLayout surroundTabPage = null;
	FrameLayout dialogPlusTabPage = null;

	SlideSeekBarView bassSlider = null;
	SlideSeekBarView trebleSlider = null;
	DialSeekBarView surroundDial = null;
	private DialSeekBarView spareDial = null;
	DialSeekBarView dialogPlusDial = null;
	private ImageView spareIconLeft = null;
	private ImageView spareIconRight = null;

	TextView bassValueText = null;
	TextView trebleValueText = null;
	TextView surroundValueText = null;
	TextView surroundLabelText = null;
	TextView dialogPlusValueText = null;
	TextView dialogPlusLabelText = null;
		
	EQView3 eqGraph = null;
	Spinner eqSpinner = null;
	ArrayAdapter<String> spinnerAdapter = null;
	View revertFrame = null;
	private Button revertButton = null;

	/**
	 * savePreset consumes eqChanged. onPause turns surroundChanged, dialogPlusChanged and
	 * savePending into a usage level and then clears them. revertPreset clears all four.
	 */
	boolean eqChanged = false;
	boolean surroundChanged = false;
	boolean dialogPlusChanged = false;
	boolean savePending = false;
			
	/**
	 * The select*Tab methods end this animator before switching, so no tab animation keeps running
	 * across a switch.
	 */
	private AnimatorSet tabAnimator = null;
	AnimatorSet revertAnimator = null;
	
	private ArrayList<Button> buttonList = new ArrayList<Button>();
	/**
	 * currentTab ranges from 0 to 2. previousTab keeps the tab that was current before the last
	 * switch not flagged as native.
	 */
	private int 
		currentTab = 0,
		previousTab = 2;
	

	/**
	 * basePreset is a copy of the preset that was selected when the screen opened. currentPreset
	 * is the working copy under edit; its name stays blank until it is saved as PersonalSound.
	 * personalPreset is a copy of the stored PersonalSound and is written back to slot 0 when
	 * reverting to any other base. All three are mirrored in the PresetCatalog defaultEffect,
	 * pendingEffect and currentEffect statics so they survive re-creation.
	 */
	private EffectPreset basePreset = null;				
	EffectPreset currentPreset = null;
	private EffectPreset personalPreset = null;
	float
		spareGain = 0;

	StatusListener listener = null;
	
	/**
	 * onStop and onDestroy clear messages 0 to 4 from this handler, and onResume posts
	 * MSG_STATUS_POSTER through it.
	 */
	public final Handler uiHandler = new OverlayFadeHandler(this);		

	// apply preset values to the controls
	private void applyPreset(EffectPreset preset) {		
		if (bassSlider != null) {			
			bassSlider.setProgress(Utils.roundPixels(currentPreset.bassGain));
			if (bassValueText != null)
				bassValueText.setText(Utils.formatSignedRounded(currentPreset.bassGain));
		}	
		if (trebleSlider != null) {
			trebleSlider.setProgress(Utils.roundPixels(currentPreset.trebleGain));
			if (trebleValueText != null)
				trebleValueText.setText(Utils.formatSignedRounded(currentPreset.trebleGain));
		}
		if (surroundDial != null) {
			int level = 0, position = 0, color;
			// The surround level is scaled by 100 and snapped to three steps: below 33 gives 0,
			// below 66 gives 50, and anything else gives 100. For example, a level of 0.5 gives
			// 50, so position 50, text "1" and label surround_1.
			float gain = preset.surroundLevel * 100;		
			if (gain < 33) {
				level = position = 0;
				color = 0xFF25A5A7;
			} else if (gain < 66) {
				level = 50;
				position = 50;
				color = 0xFF2ABCBE;
			} else {
				level = 100;
				position = 100;
				color = 0xFF30D4D7;
			}			
			surroundDial.setProgress(position, level, false);
			if (surroundValueText != null) {
				if (gain < 33) {
					if (surroundDial != null) 
						surroundDial.setColor(color);
					surroundValueText.setText("0");
					if (surroundLabelText != null)
						surroundLabelText.setText(R.string.surround_0);
				} else if (gain < 66) {
					if (surroundDial != null) 
						surroundDial.setColor(color);
					surroundValueText.setText("1");
					if (surroundLabelText != null)
						surroundLabelText.setText(R.string.surround_1);
				} else {
					if (surroundDial != null) 
						surroundDial.setColor(color);
					surroundValueText.setText("2");
					if (surroundLabelText != null)
						surroundLabelText.setText(R.string.surround_2);
				}
			}
		}
		if (dialogPlusDial != null) {
			int 
				level = 0, position = 0, 
				color;
			// Dialog+ uses different thresholds: below 50 is step 0, below 100 is step 1, and 100
			// or more is step 2. A level of 0.75 scales to 75, which is step 1; only a level of
			// 1.0 or more reaches step 2.
			float gain = preset.dialogPlusLevel * 100;		
			if (gain < 50) {
				level = position = 0;
				color = 0xFF00628C;
			} else if (gain < 100) {
				level = 50;
				position = 50;
				color = 0xFF0086BF;
			} else {
				level = 100;
				position = 100;
				color = 0xFF0098D9;
			}			
			dialogPlusDial.setProgress(position, level, false);			
			if (dialogPlusValueText != null) {
				if (gain < 50) {
					dialogPlusDial.setColor(color);
					dialogPlusValueText.setText("0");
					if (dialogPlusLabelText != null)
						dialogPlusLabelText.setText(R.string.dialogplus_0);					
				} else if (gain < 100) {
					dialogPlusDial.setColor(color);
					dialogPlusValueText.setText("1");
					if (dialogPlusLabelText != null)
						dialogPlusLabelText.setText(R.string.dialogplus_1);
				} else {
					dialogPlusDial.setColor(color);
					dialogPlusValueText.setText("2");
					if (dialogPlusLabelText != null)
						dialogPlusLabelText.setText(R.string.dialogplus_2);
				}
			}
		}
		// The graph receives the bass and treble gains before the band gains, and only the last
		// call passes true.
		if (eqGraph != null) {
			eqGraph.setBassSyncGain(preset.bassGain, false);
			eqGraph.setTrebleSyncGain(preset.trebleGain, false);
			eqGraph.setEQGains(preset.eqGains, true);
		}
		if (eqSpinner != null) {
			// The adapter is set again before the selection. The selection is the index that
			// EqualizerPresets.findIndex returns for the preset's EQ name.
			eqSpinner.setAdapter(spinnerAdapter);
			eqSpinner.setSelection(EqualizerPresets.findIndex(getHostContext(), preset.eqName));
		}
	}
	
	/**
	 * Acts only when the tab changes, before initialization, or for a native event. A native event
	 * leaves currentTab and previousTab untouched and only ends the animator, forwards the
	 * sub-position and refreshes the strip. Animator.isStarted exists from API 14, so older
	 * versions fall back to isRunning.
	 */
	void selectEqTab(boolean native_event) {
		if (currentTab != 0 || !initialized || native_event) {		
			if (Build.VERSION.SDK_INT >= 14) {			
				if (tabAnimator != null && tabAnimator.isStarted())
					tabAnimator.end();
			} else {
				if (tabAnimator != null && tabAnimator.isRunning())
					tabAnimator.end();
			}
			
			if (!native_event) {
				previousTab = currentTab;
				currentTab = 0;
			}
			
			if (currentPage != null && currentPage instanceof MainSpeakerFragment)
				((MainSpeakerFragment)currentPage).setSubPosition(0);
			
			if (tabStrip != null)
				tabStrip.notifyPageTabsChanged();
		}
	}
	
	/**
	 * Same steps as selectEqTab, for tab index 1.
	 */
	void selectSurroundTab(boolean native_event) {
		if (currentTab != 1 || !initialized || native_event) {	
			if (Build.VERSION.SDK_INT >= 14) {			
				if (tabAnimator != null && tabAnimator.isStarted())
					tabAnimator.end();
			} else {
				if (tabAnimator != null && tabAnimator.isRunning())
					tabAnimator.end();
			}
						
			if (!native_event) {
				previousTab = currentTab;
				currentTab = 1;
			}
			
			if (currentPage != null && currentPage instanceof MainSpeakerFragment)
				((MainSpeakerFragment)currentPage).setSubPosition(1);
			
			if (tabStrip != null)
				tabStrip.notifyPageTabsChanged();
		}
	}
	
	/**
	 * Returns the activity when activity-hosted, otherwise hostContext. In the second mode it
	 * returns null before setActivityHosted is called and after onDestroy.
	 */
	final Context getHostContext() {
		return (isActivityHosted) ? getActivity() : hostContext;
	}
	
	/**
	 * Same steps as selectEqTab, for tab index 2.
	 */
	final void selectDialogPlusTab(boolean native_event) {
		if (currentTab != 2 || !initialized || native_event) {
			if (Build.VERSION.SDK_INT >= 14) {			
				if (tabAnimator != null && tabAnimator.isStarted())
					tabAnimator.end();
			} else {
				if (tabAnimator != null && tabAnimator.isRunning())
					tabAnimator.end();
			}
			
			if (!native_event) {
				previousTab = currentTab;
				currentTab = 2;
			}
			
			if (currentPage != null && currentPage instanceof MainSpeakerFragment)
				((MainSpeakerFragment)currentPage).setSubPosition(2);
			
			if (tabStrip != null) 
				tabStrip.notifyPageTabsChanged();
		}
	}
	
	/**
	 * With a PersonalSound base, the base itself goes back into slot 0. Any other base restores
	 * the stored personalPreset to slot 0 and reselects the base by name. In both cases the order
	 * is: save slot, reinitialise the effects, reload the catalog, then select and apply. After
	 * that the working copy is reset to the base and edit mode is left.
	 */
	final void revertPreset() {
		if (basePreset != null && basePreset.name != null) {
			if (basePreset.name.equalsIgnoreCase("PersonalSound")) {
				AppPreferences.saveCustomPreset(getHostContext(), 0, basePreset);
				EffectsManager.initPresets(getHostContext());
				PresetCatalog.loadPresets(getHostContext());
				PresetCatalog.saveSelectedPreset(getHostContext(), "PersonalSound");				
				PresetCatalog.applyPreset(getHostContext(), "PersonalSound");
				PresetCatalog.customFlagThree = true;
			}
			else{
				AppPreferences.saveCustomPreset(getHostContext(), 0, personalPreset);
				EffectsManager.initPresets(getHostContext());
				PresetCatalog.loadPresets(getHostContext());
				PresetCatalog.saveSelectedPreset(getHostContext(), basePreset.name);
				PresetCatalog.applyPreset(getHostContext(), basePreset.name);
			}
		}
		// This reset runs even when the base has no name and no slot was rewritten.
		currentPreset = PresetCatalog.copyEffect(basePreset);
		currentPreset.name = "";
		PresetCatalog.pendingEffect = currentPreset;		
		applyPreset(currentPreset);				
			
		// All four change flags are cleared, so the onPause that follows reports usage level 0
		// unless new edits come in.
		eqChanged = surroundChanged = dialogPlusChanged = savePending = false;
		exitEditMode();
		
		// A presetIndex outside titleList is caught here and only printed, so the status is simply
		// not updated.
		try {
			if (listener != null)
				listener.onStatus(PresetCatalog.titleList.get(presetIndex));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Commits an edit (EQ, bass, treble, surround or dialog+, each of which sets eqChanged) into
	 * custom slot 0 as PersonalSound. It does nothing unless eqChanged is set.
	 */
	final void savePreset() {
		if (eqChanged) {		
			// While DeviceManager reports an animation, the edit is discarded: the working copy
			// goes back to the base and the bottom bar animates. The early return skips the clear
			// at the end, so eqChanged stays true.
			if (DeviceManager.isAnimating()) {	
				currentPreset = PresetCatalog.copyEffect(basePreset);
				currentPreset.name = "";
				PresetCatalog.pendingEffect = currentPreset;	
				applyPreset(currentPreset);
				
				DeviceManager.animateBottomBar(getHostContext());
				return;
			}			
			
			// A working copy not yet named PersonalSound is saved only if it differs from the
			// base, with a toast. If the edit ends equal to the base, it is dropped. Once the copy
			// is PersonalSound, every later edit is saved without comparing.
			if (currentPreset.name == null || !currentPreset.name.equalsIgnoreCase("PersonalSound")) {
				if (!PresetCatalog.isSameEffect(currentPreset, basePreset)) {
					showMessage(getHostContext().getResources().getString(R.string.saved_as_custom), 1);
				} else {
					eqChanged = false;
					return;
				}
			}
			// The rename comes before the save so slot 0 stores the PersonalSound name that the
			// following select and apply calls look up.
			currentPreset.name = "PersonalSound";			
			AppPreferences.saveCustomPreset(getHostContext(), 0, currentPreset);
			EffectsManager.initPresets(getHostContext());
			PresetCatalog.loadPresets(getHostContext());
			PresetCatalog.saveSelectedPreset(getHostContext(), "PersonalSound");
			PresetCatalog.applyPreset(getHostContext(), "PersonalSound");
			PresetCatalog.customFlagThree = true;
			// Offers the revert control for the edit that was just saved.
			enterEditMode();

			try {
				if (listener != null)
					listener.onStatus(getHostContext().getResources().getString(R.string.personal_sound));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		eqChanged = false;
	}

	/**
	 * An unchanged orientation is only logged; the metrics are refreshed either way. On API 13 and
	 * up, a positive dp configuration replaces the raw pixels with a dp-to-px conversion rounded
	 * by +0.5. For example, 360dp at density 3.0 gives 1080.5, truncated to 1080.
	 */
	private void updateOrientation() {
		Configuration config = getHostContext().getResources().getConfiguration();
		if (orientation == config.orientation)
			SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
		
		// update screen metrics
    	DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
    	int width = metrics.widthPixels, height = metrics.heightPixels;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;			
			screenWidth = width;	
			screenHeight = height;	
		} else {
			SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;			
			screenWidth = width;	
			screenHeight = height;
		}			
		
		// update configuration metrics
		if (Build.VERSION.SDK_INT >= 13) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
				screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
				SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
			}
		}
	}

	/**
	 * When activity-hosted, it sets the flag and invalidates the menu so onPrepareOptionsMenu
	 * shows the revert item. Otherwise it acts only when the revert frame exists and is not
	 * visible; in any other case it does nothing and editMode is left unchanged.
	 */
	public void enterEditMode() {
		if (isActivityHosted) {
			editMode = true;
			getActivity().invalidateOptionsMenu();
		} else if (revertFrame != null && revertFrame.getVisibility() != View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= 14) {			
				if (revertAnimator != null && revertAnimator.isStarted())
					revertAnimator.end();
			} else {
				if (revertAnimator != null && revertAnimator.isRunning())
					revertAnimator.end();
			}
			// A new AnimatorSet is inflated on each entry, and any previous one is ended first so
			// two never drive the frame at the same time.
			revertAnimator = (AnimatorSet)AnimatorInflater.loadAnimator(hostContext, R.animator.menu_slideup_fadein);
			revertAnimator.setStartDelay(0);
			revertAnimator.setTarget(revertFrame);
			revertAnimator.addListener(new OverlayAnimationListener(this));
			revertAnimator.start();				
			editMode = true;
		}
	}
	
	/**
	 * Maps a position to a pager page, with smooth scrolling only after initialization. Without a
	 * pager it just records currentTab and sets initialized back to false. Positions outside 0 to
	 * 2 are ignored.
	 */
	public void selectTab(int position) {
		SbxLog.logVerbose(TAG, "[onTabSelected]");

		// dispatch event
		try {
			if (position == SET_EQ_TAB) {
				if (currentTab != SET_EQ_TAB || !initialized) {
					if (pager != null) {
						pager.setCurrentItem(0, initialized);
					} else {
						initialized = false;
						currentTab = 0;
					}
				}
			}
			else if (position == SET_SURROUND_TAB) {
				if (currentTab != SET_SURROUND_TAB || !initialized) {
					if (pager != null) {
						pager.setCurrentItem(1, initialized);
					} else {
						initialized = false;
						currentTab = 1;
					}
				}
			}
			else if (position == SET_DIALOGPLUS_TAB) {
				if (currentTab != SET_DIALOGPLUS_TAB || !initialized) {				
					if (pager != null) {
						pager.setCurrentItem(2, initialized);
					} else {		
						initialized = false;
						currentTab = 2;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ProStudioSpeakerSoundModeFragment() {
	}
	
	public void setPageFragment(Fragment fragment) {
		currentPage = fragment;
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;		
	}
	
	/**
	 * The vertical offset is 105dp converted to pixels; 105dp at density 2.0 gives 210px. The
	 * toast runnable is posted to uiHandler rather than run inline.
	 */
	public void showMessage(String text, int duration) {
		int offsetY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, 
				getHostContext().getResources().getDisplayMetrics());		
		uiHandler.post(new ProStudioToastRunnable(this, text, duration, offsetY));
	}
	
	/**
	 * For a non-activity host, call this before onCreate, because onCreate already reads resources
	 * through getHostContext. The context is kept only in that mode.
	 */
	public void setActivityHosted(boolean value, Context context) {
		isActivityHosted = value;
		if (isActivityHosted)
			this.hostContext = null;
		else
			this.hostContext = context;
	}
	
	/**
	 * The activity branch and the frame branch can both run. The frame is hidden at once, with no
	 * animation, after any running revert animation is ended.
	 */
	public void exitEditMode() {
		if (isActivityHosted) {
			editMode = false;
			getActivity().invalidateOptionsMenu();
		}
		
		if (revertFrame != null) {
			if (Build.VERSION.SDK_INT >= 14) {			
				if (revertAnimator != null && revertAnimator.isStarted())
					revertAnimator.end();
			} else {
				if (revertAnimator != null && revertAnimator.isRunning())
					revertAnimator.end();
			}
			
			revertFrame.setVisibility(View.GONE);
			editMode = false;
		}
	}
	
	/**
	 * Positions 0 and 1 are forwarded only on a change or before initialization. Every other
	 * position goes to selectTab, which ignores values other than 0 to 2.
	 */
	public void requestTab(int position) {
		if (position == 0) {
			if (currentTab != 0 || !initialized)
				try {
					selectTab(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		else if (position == 1) {
			if (currentTab != 1 || !initialized)
				try {
					selectTab(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		else {
			if (position != 2 || currentTab != 2 || !initialized)
				try {
					selectTab(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Builds the screen. It decides the device class, restores or rebuilds the three presets,
	 * finds the views, wires the control listeners, applies the working preset, sets up the pager
	 * and tab strip, opens the tab and posts the status. Setting initialized only at the end lets
	 * the requestTab call above force its switch.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onActivityCreated]");
		if (isActivityHosted)
			super.onActivityCreated(savedInstanceState);		
		// Device control and the cards are loaded before any preset is read from the catalog.
		DeviceControl.init(getHostContext());
		DeviceManager.loadAllCards(getHostContext());
		
		if (isActivityHosted) {
			// check device size	    	
			if (Build.VERSION.SDK_INT >= 13) {  
				isLandscapeTablet = false;
				isPortraitTablet = false;
				isPhone = false;
				Configuration config = getHostContext().getResources().getConfiguration();
				if (config.smallestScreenWidthDp >= 600) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						isPortraitTablet = true;
					} else {
						isLandscapeTablet = true;
					}
				} else {
					isPhone = true;
				}
			}
			
			// check if host activity contains selection fragment
			View 
				frame1 = getActivity().findViewById(R.id.selection_fragment1), 
				frame2 = getActivity().findViewById(R.id.selection_fragment2);
			// True when either selection container exists in the activity and is visible.
			hasSelectionFragment = (frame1 != null && frame1.getVisibility() == View.VISIBLE) || 
					(frame2 != null && frame2.getVisibility() == View.VISIBLE);
		} else {			
			isLandscapeTablet = false;
			isPortraitTablet = false;
			isPhone = true;
			hasSelectionFragment = false;
		}
					
		
		// restore instance state if any
		int position = 0, tab = 0;
		// The bundle carries only position, tab and edit mode. The presets themselves come back
		// from the PresetCatalog statics that a fresh start stored below, or are rebuilt the same
		// way when those statics are unset.
		if (savedInstanceState != null) {
			isFreshStart = false;
			isRestoring = true;
			position = savedInstanceState.getInt(ARG_POSITION, 0);
			tab = savedInstanceState.getInt(ARG_TAB, SET_EQ_TAB);	
			if (isActivityHosted) {
				boolean editMode = savedInstanceState.getBoolean(ARG_EDITMODE, false);
				if (editMode)
					enterEditMode();
			}
			
			// A restore takes the presets from the statics. If any of them is null, the rebuild
			// below runs anyway.
			basePreset = PresetCatalog.defaultEffect;
			currentPreset = PresetCatalog.pendingEffect;
			personalPreset = PresetCatalog.currentEffect;
		} else {			
			isFreshStart = true;
			isRestoring = false;
			
			// On a fresh start, the position comes from the catalog's preset index and the tab
			// comes from currentTab, which is 0 unless selectTab ran earlier without a pager.
			position = PresetCatalog.findPresetIndex(getHostContext(), 0);
			tab = currentTab;
		}
		if (isFreshStart || basePreset == null || currentPreset == null || personalPreset == null) {
			//bring back the PersonalSound values and Base preset values
			basePreset = PresetCatalog.copyEffect(PresetCatalog.getEffectByName(PresetCatalog.getSelectedPresetName(getHostContext())));
			currentPreset = PresetCatalog.copyEffect(basePreset);
			currentPreset.name = "";
			personalPreset = PresetCatalog.copyEffect(PresetCatalog.getEffectByName("PersonalSound"));
			
			PresetCatalog.defaultEffect = basePreset;
			PresetCatalog.pendingEffect = currentPreset;
			PresetCatalog.currentEffect = personalPreset;
		}
				
		//Bring up essential views
		if (isActivityHosted) {
			pager = (ViewPager)getView().findViewById(R.id.pager);			
			eqTabPage = (LinearLayout)getView().findViewById(R.id.prostudio_eq_tabpage);
			surroundTabPage = (FrameLayout)getView().findViewById(R.id.prostudio_surround_tabpage);
			dialogPlusTabPage = (FrameLayout)getView().findViewById(R.id.prostudio_dialogplus_tabpage);
			bassSlider = (SlideSeekBarView)getView().findViewById(R.id.prostudio_bass);		
			trebleSlider = (SlideSeekBarView)getView().findViewById(R.id.prostudio_treble);
			surroundDial = (DialSeekBarView)getView().findViewById(R.id.prostudio_surround);
			dialogPlusDial = (DialSeekBarView)getView().findViewById(R.id.prostudio_dialogplus);
			surroundValueText = (TextView)getView().findViewById(R.id.prostudio_surround_value);
			surroundLabelText = (TextView)getView().findViewById(R.id.prostudio_surround_value2);
			dialogPlusValueText = (TextView)getView().findViewById(R.id.prostudio_dialogplus_value);
			dialogPlusLabelText = (TextView)getView().findViewById(R.id.prostudio_dialogplus_value2);
			eqGraph = (EQView3)getView().findViewById(R.id.prostudio_eq_graph);
			eqSpinner = (Spinner)getView().findViewById(R.id.prostudio_eq_spinner);			
			revertFrame = getView().findViewById(R.id.revert_frame);
			revertButton = (Button)getView().findViewById(R.id.revert_button);
			
			// These labels are marked selected, which a TextView needs before marquee ellipsizing
			// will scroll.
			TextView textView = (TextView)getView().findViewById(R.id.prostudio_surround_text);
			if (textView != null) 
				textView.setSelected(true);
			textView = (TextView)getView().findViewById(R.id.prostudio_dialogplus_text);
			if (textView != null) 
				textView.setSelected(true);
		} else {
			pager = (ViewPager)rootView.findViewById(R.id.pager);			
			eqTabPage = (LinearLayout)rootView.findViewById(R.id.prostudio_eq_tabpage);
			surroundTabPage = (FrameLayout)rootView.findViewById(R.id.prostudio_surround_tabpage);
			dialogPlusTabPage = (FrameLayout)rootView.findViewById(R.id.prostudio_dialogplus_tabpage);
			bassSlider = (SlideSeekBarView)rootView.findViewById(R.id.prostudio_bass);		
			trebleSlider = (SlideSeekBarView)rootView.findViewById(R.id.prostudio_treble);
			surroundDial = (DialSeekBarView)rootView.findViewById(R.id.prostudio_surround);
			dialogPlusDial = (DialSeekBarView)rootView.findViewById(R.id.prostudio_dialogplus);

			surroundValueText = (TextView)rootView.findViewById(R.id.prostudio_surround_value);
			surroundLabelText = (TextView)rootView.findViewById(R.id.prostudio_surround_value2);
			dialogPlusValueText = (TextView)rootView.findViewById(R.id.prostudio_dialogplus_value);
			dialogPlusLabelText = (TextView)rootView.findViewById(R.id.prostudio_dialogplus_value2);
			eqGraph = (EQView3)rootView.findViewById(R.id.prostudio_eq_graph);
			eqSpinner = (Spinner)rootView.findViewById(R.id.prostudio_eq_spinner);			
			revertFrame = rootView.findViewById(R.id.revert_frame);
			revertButton = (Button)rootView.findViewById(R.id.revert_button);
			
			TextView textView = (TextView)rootView.findViewById(R.id.prostudio_surround_text);
			if (textView != null) 
				textView.setSelected(true);
			textView = (TextView)rootView.findViewById(R.id.prostudio_dialogplus_text);
			if (textView != null) 
				textView.setSelected(true);
		}
				

		// multi-button handlers
		if (bassSlider != null) {
			// Sliders run to 9 and dials to 100. The hud control-point drawables replace the
			// defaults only when not activity-hosted.
			bassSlider.setOnSeekBarChangeListener(new BassSliderListener(this));
			bassSlider.setMaxValue(9, true);
			bassSlider.setColor(0xFFFF0D74);
			bassSlider.setSecondaryColor(0xFFE20F69);
			if (!isActivityHosted)
				bassSlider.setCtrlPointResource(R.drawable.zii_sbxc_adjustment_bar_control_point_hud);
		}
		if (trebleSlider != null) {
			trebleSlider.setOnSeekBarChangeListener(new TrebleSliderListener(this));
			trebleSlider.setMaxValue(9, true);
			trebleSlider.setColor(0xFF00FFFF);
			trebleSlider.setSecondaryColor(0xFF03E7E8);
			if (!isActivityHosted)
				trebleSlider.setCtrlPointResource(R.drawable.zii_sbxc_adjustment_bar_control_point_hud);
		}
		if (surroundDial != null) {
			surroundDial.setOnSeekBarChangeListener(new SurroundDialListener(this));
			surroundDial.setMaxValue(100);
			surroundDial.setColor(0xFF35EBEE);
			if (!isActivityHosted) {
				surroundDial.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);			
				surroundDial.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		if (dialogPlusDial != null) {
			dialogPlusDial.setOnSeekBarChangeListener(new DialogPlusDialListener(this));
			dialogPlusDial.setMaxValue(100);
			dialogPlusDial.setColor(0xFF00B4FF);
			if (!isActivityHosted) {
				dialogPlusDial.setCtrlPointResource(R.drawable.zii_sbxc_dial_control_point_hud);			
				dialogPlusDial.setStartLineResource(R.drawable.zii_sbxc_dial_a_value_0_hud);
			}
		}
		if (eqGraph != null)
			eqGraph.setValueChangedListener(new EqValueChangedListener(this));
		if (eqSpinner != null) {
			if (!isActivityHosted) {
				try {
					// Reaches the Spinner's private popup field by reflection to cap its dropdown
					// at 240dp. Any failure is caught as a Throwable and printed, which leaves the
					// default height.
					Field mPopup = Spinner.class.getDeclaredField("mPopup");
					mPopup.setAccessible(true);
					ListPopupWindow popup = (ListPopupWindow)mPopup.get(eqSpinner);
					// Sets the spinner's popup height.
					popup.setHeight((int)Utils.dpToPx(240));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			
			
			// The spinner lists the localized EQ preset names, so the positions returned by
			// EqualizerPresets.findIndex index into this same list.
			spinnerAdapter = new SoundModeSpinnerAdapter(
					this, getHostContext(), R.layout.eq_spinner_view, android.R.id.text1, 
					EqualizerPresets.localizedNames);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			eqSpinner.setAdapter(spinnerAdapter);
			eqSpinner.setOnItemSelectedListener(new SoundModeItemSelectedListener(this));

		}
		if (revertButton != null) {
			revertButton.setOnClickListener(new ActionClickListener2(this));
		}

		// Runs after the spinner adapter exists, because applyPreset sets that adapter on the
		// spinner and selects the preset's EQ name.
		applyPreset(currentPreset);
		
		// setup page management
		if (pager != null) {
			pager.setAdapter(pagerAdapter = new ProStudioPagerAdapter(this));
			// A limit of 3 keeps all three tab pages alive at once.
			pager.setOffscreenPageLimit(3);

			if (isActivityHosted) {
				// The tab width starts at the screen width, or 2/3 of it in landscape. Tablets
				// keep 3/5 of that, and each tab gets at least a third. For example, a 1920px
				// landscape phone gives 1280, so a 426px minimum; a 1200px portrait tablet gives
				// 720 and then 240.
				tabStrip = (PagerSlidingTabStrip)getView().findViewById(R.id.pager_tab_strip);
				if (tabStrip != null) {
					int width = pager.getWidth(), tabMinWidth = 0;
					if (isActivityHosted) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE)
							width = screenWidth * 2 / 3;
						else
							width = screenWidth;
					} else {
						// use the first ancestor with a width, else 410dp
						int fallbackWidth = (int)Utils.dpToPx(410);
						width = 0;
						View p = pager;
						try {
							// Climbs the ancestors of the pager and takes the first one with a
							// positive width, falling back to 410dp in pixels if none has been
							// measured yet.
							while (p != null && p.getParent() instanceof View && (p = (View)p.getParent()) != null) {
								width = p.getWidth();
								if (width > 0) {
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (width <= 0)
							width = fallbackWidth;
					}
					if (width > 0) {
						if (isLandscapeTablet || isPortraitTablet)
							width = width * 3 / 5;
						tabMinWidth = width * 1 / 3;
						tabStrip.setTabMinWidth(tabMinWidth);
					}
					tabStrip.setOnPageChangeListener(pageChangeListener = new TabPageChangeListener(this));
					tabStrip.setViewPager(pager);
				}
			} else {
				// Same tab-strip setup under rootView for a non-activity host. The width comes
				// from the ancestor walk, then the same tablet and one-third rules apply.
				tabStrip = (PagerSlidingTabStrip)rootView.findViewById(R.id.pager_tab_strip);
				if (tabStrip != null) {
					int width = pager.getWidth(), tabMinWidth = 0;
					if (isActivityHosted) {
						if (orientation == Configuration.ORIENTATION_LANDSCAPE)
							width = screenWidth * 2 / 3;
						else
							width = screenWidth;
					} else {
						// use the first ancestor with a width, else 410dp
						int fallbackWidth = (int)Utils.dpToPx(410);
						width = 0;
						View p = pager;
						try {
							while (p != null && p.getParent() instanceof View && (p = (View)p.getParent()) != null) {
								width = p.getWidth();
								if (width > 0) {
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (width <= 0)
							width = fallbackWidth;
					}
					if (width > 0) {
						if (isLandscapeTablet || isPortraitTablet)
							width = width * 3 / 5;
						tabMinWidth = width * 1 / 3;
						tabStrip.setTabMinWidth(tabMinWidth);
					}
					tabStrip.setOnPageChangeListener(pageChangeListener = new TabPageChangeListener(this));
					tabStrip.setViewPager(pager);
				}
			}
		}

	    // A restored tab outside 0 to 2 falls back to the EQ tab.
	    if (tab < SET_EQ_TAB || tab > SET_DIALOGPLUS_TAB)
	    	tab = SET_EQ_TAB;	    
	    this.presetIndex = position;	    
		requestTab(tab);

		// Only an activity host gets the options menu that carries the revert item.
		if (isActivityHosted)
			setHasOptionsMenu(true);
		
		try {
			// A restored edit mode shows the PersonalSound title; otherwise the title at
			// presetIndex is shown. A bad index is caught and printed.
			if (listener != null) {
				if (editMode)
					listener.onStatus(getHostContext().getResources().getString(R.string.personal_sound));
				else
					listener.onStatus(PresetCatalog.titleList.get(presetIndex));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	
		initialized = true;
		isFreshStart = isRestoring = false;
	}
	
	/**
	 * The host activity must implement StatusListener, or attaching throws a ClassCastException.
	 * Any listener set earlier through setListener is replaced by the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		SbxLog.logVerbose(TAG, "[onAttach]");
		super.onAttach(activity);
		// make sure the parent activity implements the listener
		try {
			listener = (StatusListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ProStudioSpeakerSoundModeFragmentListener");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);		
		updateOrientation();		
	}
	
	/**
	 * No menu items are handled, so this always returns false and the event passes on to other
	 * handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		SbxLog.logVerbose(TAG, "[onContextItemSelected]");
		if (item != null) {
			switch (item.getItemId()) {
			}
		}

		return false;
	}

	/**
	 * Resets initialized and the multi-window flag, then measures the window. Multi-window is
	 * flagged only on API 13 and up, when the configured dp size is exactly 480x640 and the sizes
	 * derived from it fall below the raw pixel metrics.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreate]");
		if (isActivityHosted)
			super.onCreate(savedInstanceState);

		// cleanup fields
		initialized = false;
		isMultiWindow = false;

		// update screen metrics
    	DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
    	int width = metrics.widthPixels, height = metrics.heightPixels;
    	SbxLog.logDebug(TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
    	Configuration config = getHostContext().getResources().getConfiguration();
    	int swDp = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
    	int shDp = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
    	SbxLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
    	
    	// check multiwindow scenario
		if (Build.VERSION.SDK_INT >= 13) { 
			if (config.screenWidthDp == SCREEN_GALAXYNOTE_WIDTH && config.screenHeightDp == SCREEN_GALAXYNOTE_HEIGHT && 
					swDp < width && shDp < height) {
				SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
				isMultiWindow = true;
			}
		}
		
		// update orientation/metrics		
		updateOrientation();
		SbxLog.logDebug(TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
	}

	/**
	 * Only checks the menu info type and the view, logging and returning on a failure; it adds no
	 * items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
		SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (v == null) {
				SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");            
				return;
            }
        } catch (ClassCastException e) {
            SbxLog.logError(TAG, "bad menuInfo", e);
            return;
        }	
	}
	
	/**
	 * Keeps a reference to the menu and prepares it at once, so the revert item matches the
	 * current edit mode as soon as it is inflated.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.prostudio_actionmode, menu);
		this.menu = menu;
		if (this.menu != null) 
			onPrepareOptionsMenu(this.menu);			
	}

	/**
	 * An activity host inflates the full fragment layout and clears rootView. Any other host
	 * stores the container as rootView, which onActivityCreated searches, and inflates the
	 * alternate layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreateView]");
		View v = null;
		if (isActivityHosted) {
			rootView = null;
			v = inflater.inflate(R.layout.prostudio_speaker_soundmode_fragment, container, false);
		} else {
			rootView = container;
			v = inflater.inflate(R.layout.prostudio_speaker_soundmode_layout, container, false);
		}
		return v;
	}
	
	/**
	 * Clears handler messages 0 to 4 and leaves edit mode before dropping the root view and
	 * context, so no queued message or animation refers to them after this point.
	 */
	@Override
	public void onDestroy() {
		if (uiHandler != null) {
			for (int i = 0; i < 5; i++)
				uiHandler.removeMessages(i);
		}
		exitEditMode();
		rootView = null;
		hostContext = null;
		SbxLog.logVerbose(TAG, "[onDestroy]");
		if (isActivityHosted)
			super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		SbxLog.logVerbose(TAG, "[onDestroyView]");
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		SbxLog.logVerbose(TAG, "[onDetach]");
		super.onDetach();
	}
	
	/**
	 * The revert item undoes the saved edit through revertPreset; every other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.prostudio_revert:
			revertPreset();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}			
	}
	
	/**
	 * Reports the usage level and resets those flags even if tracking throws. For example,
	 * surround and dialog+ both changed gives 3, and only savePending gives 1. eqChanged is not
	 * counted and not cleared here. A non-activity host must be a Service for the application
	 * lookup.
	 */
	@Override
	public void onPause() {
		SbxLog.logVerbose(TAG, "[onPause]");
		if (isActivityHosted)
			super.onPause();
		
		int event = 0;
		try {
			// usage level: 3 = both kinds of change, 2 = surround only, 1 = other only, 0 = none
			boolean otherChanged = dialogPlusChanged || savePending;
			if (surroundChanged && otherChanged)
				event = 3;
			else if (surroundChanged)
				event = 2;
			else if (otherChanged)
				event = 1;
			if (isActivityHosted)
				AnalyticsUtils.trackEqualizerUsage((SbxApplication)getActivity().getApplication(), event);
			else
				AnalyticsUtils.trackEqualizerUsage((SbxApplication)((Service)hostContext).getApplication(), event);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		surroundChanged = dialogPlusChanged = savePending = false;
	}
	
	/**
	 * The revert item is shown exactly while editMode is true and hidden otherwise.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
				
		if (menu == null)
			return;
		
		if (editMode) {
			MenuItem item = menu.findItem(R.id.prostudio_revert);
			if (item != null)
				item.setVisible(true);
		} else {
			MenuItem item = menu.findItem(R.id.prostudio_revert);
			if (item != null)
				item.setVisible(false);
		}
	}
	
	/**
	 * Removes messages 1 and 2 before sending MSG_STATUS_POSTER, so each resume leaves a single
	 * status post queued.
	 */
	@Override
	public void onResume() {
		SbxLog.logVerbose(TAG, "[onResume]");
		
		if (isActivityHosted) {
			super.onResume();
		}
		
		if (uiHandler != null) {
			uiHandler.removeMessages(MSG_STATUS_POSTER);
			uiHandler.removeMessages(2);
			uiHandler.sendEmptyMessage(MSG_STATUS_POSTER);
		}
		
	    try {       	
			if (isActivityHosted)
				AnalyticsUtils.trackView((SbxApplication)getActivity().getApplication(), "SBPro View");
			else
				AnalyticsUtils.trackView((SbxApplication)((Service)hostContext).getApplication(), "SBPro View");
	    } catch (Throwable t) {
	        t.printStackTrace();
	    }
	}
	
	/**
	 * A restore reads the position, the tab and, for an activity host, the edit mode back from
	 * these keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_POSITION, presetIndex);
		outState.putInt(ARG_TAB, currentTab);
		outState.putBoolean(ARG_ACTIONMODE, (actionMode != null));
		outState.putBoolean(ARG_EDITMODE, editMode);
		SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		SbxLog.logVerbose(TAG, "[onStart]");
		if (isActivityHosted)
			super.onStart();
	}
	
	/**
	 * Clears handler messages 0 to 4 and leaves edit mode, so the revert control is withdrawn
	 * whenever the fragment stops.
	 */
	@Override
	public void onStop() {
		SbxLog.logVerbose(TAG, "[onStop]");
		if (isActivityHosted)
			super.onStop();
		if (uiHandler != null) {
			for (int i = 0; i < 5; i++)
				uiHandler.removeMessages(i);
		}
		exitEditMode();
	}	
}
