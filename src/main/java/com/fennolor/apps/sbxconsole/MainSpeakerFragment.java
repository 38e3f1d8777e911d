/*
 * Shows a ListView of speaker cards through CardListAdapter, keeps the selected card position and
 * an optional sub-position, and reports each accepted change to a ConsoleLifecycleListener.
 * onCreate measures the window through updateOrientation. onCreateView inflates the layout.
 * onActivityCreated then classifies the screen, restores or computes the selection, builds the
 * adapter, makes the first selection through selectItem or onItemClick, and calls refreshList.
 * Later rebuilds come through refreshList, which rebinds only when the enabled state flips.
 * Framework super calls run only when hostedByActivity is true. In service mode, setHostMode must
 * run before onCreate, because onCreate already reads resources through getHostContext.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List fragment for the speaker cards. It can be hosted by an Activity or run with a service
 * Context (see setHostMode). It reports selection changes through
 * ConsoleLifecycleListener.onDialRangeChanged as (new position, old position, new sub-position, old
 * sub-position, user-initiated).
 */
public class MainSpeakerFragment
extends Fragment
implements AdapterView.OnItemClickListener
{
    /**
     * Screen class set in onActivityCreated. The tablet flags need smallestScreenWidthDp >= 600.
     * When hosted below HONEYCOMB_MR2 they keep these initial values, so the fragment behaves as a
     * small screen.
     */
    boolean isLandscapeTablet = false;
    boolean isPortraitTablet = false;
    private boolean isSmallScreen = true;
    
    /**
     * Window size in pixels, written by updateOrientation on create and on every configuration
     * change.
     */
    public int windowWidth, windowHeight;
    
    /**
     * Context used in place of the Activity when hostedByActivity is false. It is cleared by
     * setHostMode(true) and in onDestroy.
     */
    public Context serviceContext = null;
    
    /**
     * False from onCreate until the first selection completes. While false, an invalid row falls
     * back to 0 instead of being rejected, and SpeakerCards.setSelected is not called. reselect
     * and selectSubItem do nothing while it is false.
     */
    private boolean activityReady = false;
    /**
     * True when either selection panel view in the Activity is visible; always false in service
     * mode.
     */
    private boolean hasTwoPaneViews = true;
    boolean hostedByActivity = true;
    /**
     * In service mode this holds the container passed to onCreateView, and onActivityCreated looks
     * up the list inside it instead of getView().
     */
    private View inflatedView = null;
    
    /**
     * Row count the adapter is bound to: SpeakerCards.getCount() while enabled, exactly 1 while
     * disabled.
     */
    int itemCount = 0;
    /**
     * Incremented each time the rows are rebound, in refreshList and onChildAttached.
     */
    int dataVersion = 0;
    
    private int selectedPosition = 0;
    /**
     * -1 means no sub-item is selected; onItemClick always resets it to -1.
     */
    private int selectedSubPosition = -1;
    /**
     * Sub-position requested through selectSubItem. When >= 0 it replaces subPosition in the
     * listener call. It is reset to -1 after every selectItem that gets past the checks and at the
     * end of onActivityCreated.
     */
    private int pendingSubPosition = -1;
    
    /**
     * Last enabled state seen by refreshList. It starts true, so the first refresh rebuilds only
     * if the console reports disabled.
     */
    boolean layoutEnabled = true;
    
    /**
     * Guards against registering refreshReceiver twice or unregistering it when it was never
     * registered.
     */
    private boolean receiverRegistered = false;
    
    boolean animate = true;
    
    private boolean isMultiWindow = false;
    
    private boolean isFirstCreate = true;
    /**
     * True only inside onActivityCreated when saved state exists. It suppresses listener calls and
     * the layout animation for the restored list.
     */
    private boolean isRestoring = false;
    
    /**
     * -1 so the first updateOrientation never matches either orientation constant.
     */
    private int currentOrientation = -1;
    
    private Menu optionsMenu = null;
    
    ListView listView = null;
    CardListAdapter adapter = null;
    /**
     * Layout animation taken from the ListView in onActivityCreated, so refreshList can reattach
     * it after it was cleared for a restore.
     */
    private LayoutAnimationController layoutAnimation = null;
    private AnimatorSet animatorSet = null;
    private int lastPosition = -1;
    
    /**
     * Set by onAttach from the Activity or by setListener, and cleared in onDestroy.
     */
    private ConsoleLifecycleListener listener = null;
    
    /**
     * Registered for REFRESH_VIEW in onResume and unregistered in onPause.
     */
    private BroadcastReceiver refreshReceiver = new MainSpeakerRefreshReceiver(this);
    
    /**
     * Returns null in service mode before setHostMode or after onDestroy, and in activity mode
     * while detached. Every lifecycle step here then fails on the first resource read.
     */
    final Context getHostContext() {
        return hostedByActivity ? getActivity() : serviceContext;
    }
    
    /**
     * The window size always comes from the display metrics. On HONEYCOMB_MR2 and later it is
     * replaced by the configuration size in dp converted to pixels and rounded. For example,
     * screenWidthDp 360 at density 3.0 gives 1080 + 0.5, which truncates to 1080.
     */
    private void updateOrientation() {
        Configuration config = getHostContext().getResources().getConfiguration();
        // This check only logs; the size is recomputed either way.
        if (currentOrientation == config.orientation) {
            SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[updateOrientation] unchanged.");
        }
        DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
        int windowW = metrics.widthPixels;
        int windowH = metrics.heightPixels;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[updateOrientation] LANDSCAPE.");
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
            
            windowWidth = windowW;
            windowHeight = windowH;
        } else {
            SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[updateOrientation] PORTRAIT.");
            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
            
            windowWidth = windowW;
            windowHeight = windowH;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A zero dp size means the configuration did not report one, so the metric sizes are
            // kept.
            if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
                windowWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
                windowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
                SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
            }
        }
    }
    
    /**
     * Rebinds the list only when the enabled state changes. While disconnected, the console is
     * treated as enabled. Example: the state was true, the device connects, and
     * ConsoleState.sbxEnabled is false. layoutEnabled flips, so the list collapses to one row. A
     * second call with the same state does nothing.
     */
    final void refreshList() {
        boolean dataChanged = true;
        
        boolean wasEnabled = layoutEnabled;
        if (DeviceControl.isConnected()) {
            layoutEnabled = ConsoleState.sbxEnabled;
        } else {
            layoutEnabled = true;
        }
        if (layoutEnabled == wasEnabled) {
            dataChanged = false;
        }
        if (dataChanged) {
            if (layoutEnabled) {
                if (listView != null) {
                    // The count is set before the adapter is notified or created, so the adapter
                    // reads the new size.
                    itemCount = SpeakerCards.getCount();
                    dataVersion++;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new CardListAdapter(this);
                        listView.setAdapter(adapter);
                    }
                    // Replays the entry animation, except when restoring under an Activity. In
                    // that case the animation is removed from the list so restored rows appear in
                    // place.
                    if (layoutAnimation != null) {
                        listView.setLayoutAnimation(layoutAnimation);
                        if (hostedByActivity) {
                            if (isRestoring) {
                                listView.setLayoutAnimation(null);
                            } else {
                                listView.startLayoutAnimation();
                            }
                        } else {
                            listView.startLayoutAnimation();
                        }
                    }
                    // Jumps to the top first. Tablets then scroll back to the stored selection and
                    // mark it checked; phones stay at the top.
                    listView.setSelection(0);
                    int selectedIndex = selectedPosition;
                    if (isLandscapeTablet) {
                        if (selectedIndex > 0) {
                            listView.setSelection(selectedIndex);   // Scroll to selection if necessary.
                        }
                        listView.setItemChecked(selectedIndex, true);
                    } else if (isPortraitTablet) {
                        if (selectedIndex > 0) {
                            listView.setSelection(selectedIndex);   // Scroll to selection if necessary.
                        }
                        listView.setItemChecked(selectedIndex, true);
                    }
                }
            } else {
                if (listView != null) {
                    // One row stands in for the whole list while disabled. The selection is not
                    // rechecked in this branch.
                    itemCount = 1;
                    dataVersion++;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new CardListAdapter(this);
                        listView.setAdapter(adapter);
                    }
                    if (layoutAnimation != null) {
                        listView.setLayoutAnimation(layoutAnimation);
                        if (hostedByActivity) {
                            if (isRestoring) {
                                listView.setLayoutAnimation(null);
                            } else {
                                listView.startLayoutAnimation();
                            }
                        } else {
                            listView.startLayoutAnimation();
                        }
                    }
                    listView.setSelection(0);
                }
            }
        }
    }
    
    /**
     * Simulates a click on row 0 with the list itself as the view. The listener therefore gets a
     * user-initiated change to position 0. On a landscape tablet already at row 0 with no
     * sub-item, the duplicate check drops it.
     */
    public void reselect() {
        if (activityReady) {
            onItemClick(listView, listView, 0, (long) 0);
        }
    }
    
    /**
     * When ready, this selects card 0 with the given sub-position and reports it as user-initiated
     * through pendingSubPosition, then clears PresetCatalog.customFlagOne. Otherwise the request
     * waits for onActivityCreated to apply it.
     */
    public void selectSubItem(int position) {
        pendingSubPosition = position;
        if (activityReady) {
            selectItem(listView, null, 0, position, 0);
            PresetCatalog.customFlagOne = false;
        }
    }
    
    public static final String[] TITLES = new String[] {
        "Titles 1", "Titles 2", "Titles 3", "Titles 4",
        "Titles 5", "Titles 6", "Titles 7", "Titles 8"
    };
    
    /**
     * A selection panel applied a change: the cards are bound again to show it.
     */
    public void onChildAttached(Fragment child) {
        // Only the version changes; itemCount stays the same. Nothing happens before an adapter
        // exists.
        dataVersion++;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Selects a card together with a sub-position. On a landscape tablet, a repeat of the current
     * pair is ignored once ready. An out-of-range row or a non-card row is rejected once ready,
     * and the previous row is rechecked; before that, position 0 is used instead. Otherwise the
     * old pair is saved and the new pair stored. The card id is persisted when ready, and the
     * listener receives both pairs. The method then marks the fragment ready.
     */
    public void selectItem(AdapterView<?> parent, View v, int position, int subPosition, long id) {
        int mSelectedPosition;
        if (listView != null) {
            if (parent == listView) {
                if (isLandscapeTablet && position == selectedPosition && subPosition == selectedSubPosition && activityReady) {
                    pendingSubPosition = -1;
                    return;
                }
                
                // If getAdapter() returns null, the exception is caught and count stays 0. Every
                // position is then out of range.
                int count = 0;
                if (listView != null) {
                    try {
                        count = listView.getAdapter().getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Example: with 5 rows and position 7, a ready fragment rechecks the old row and
                // reports nothing. Before ready, row 0 is selected instead.
                if (position < 0 || position >= count) {
                    if (activityReady) {
                        listView.setItemChecked(selectedPosition, true);
                        pendingSubPosition = -1;
                        return;
                    } else {
                        position = 0;
                    }
                }
                if (!SpeakerCards.isCard(position)) {
                    if (activityReady) {
                        listView.setItemChecked(selectedPosition, true);
                        pendingSubPosition = -1;
                        return;
                    } else {
                        position = 0;
                    }
                }
                
                // The previous values are captured before being overwritten, so the listener can
                // compare old and new.
                mSelectedPosition = selectedPosition;
                int mSelectedSubPosition = selectedSubPosition;
                selectedPosition = position;
                selectedSubPosition = subPosition;
                listView.setItemChecked(position, true);
                // The id is persisted only after the first selection, so the initial restore does
                // not write it back.
                if (activityReady) {
                    try {
                        String mId = SpeakerCards.values.get(position);
                        SpeakerCards.setSelected(getHostContext(), mId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                // Skipped while restoring. The restored selection is stored and checked without
                // notifying the host.
                if (!isRestoring && listener != null) {
                    // On a landscape tablet the list scrolls back to the top over 500 ms. Up to
                    // ICE_CREAM_SANDWICH_MR1 the list padding is used as the top offset; later
                    // versions use 0.
                    if (isLandscapeTablet && listView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Scroll to position 0.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            listView.smoothScrollToPositionFromTop(0, listView.getPaddingTop(), 500);
                        } else {
                            listView.smoothScrollToPositionFromTop(0, 0, 500);
                        }
                    }
                    
                    // A pending sub-position always counts as user-initiated. Otherwise the change
                    // is user-initiated only when a row view was passed; internal calls pass null.
                    if (pendingSubPosition >= 0) {
                        listener.onDialRangeChanged(position, mSelectedPosition, pendingSubPosition, mSelectedSubPosition, true);
                    } else {
                        listener.onDialRangeChanged(position, mSelectedPosition, subPosition, mSelectedSubPosition, (v != null));
                    }
                }
                activityReady = true;
                pendingSubPosition = -1;
            }
        }
    }
    
    /**
     * Sets the listener directly. onAttach overwrites it with the Activity when one attaches.
     */
    public void setListener(ConsoleLifecycleListener l) {
        this.listener = l;
    }
    
    /**
     * Passing true discards any stored service Context.
     */
    public void setHostMode(boolean isAttached, Context context) {
        hostedByActivity = isAttached;
        if (hostedByActivity) {
            serviceContext = null;
        } else {
            serviceContext = context;
        }
    }
    
    /**
     * Changes the stored sub-position without notifying anyone. On a fresh start,
     * onActivityCreated uses it as the initial sub index.
     */
    public void setSubPosition(int position) {
        selectedSubPosition = position;
    }
    
    /**
     * Loads the device and card data before the adapter is built, then classifies the screen,
     * restores or computes the selection, and applies it. It also runs refreshList and clears the
     * startup flags.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onActivityCreated]");
        if (hostedByActivity) {
            super.onActivityCreated(savedInstanceState);
        }
        
        DeviceControl.init(getHostContext());
        
        DeviceManager.loadAllCards(getHostContext());
        
        if (hostedByActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                isLandscapeTablet = false;
                isPortraitTablet = false;
                isSmallScreen = false;
                
                Configuration config = getHostContext().getResources().getConfiguration();
                // Example: sw600 in portrait becomes a portrait tablet and sw600 in landscape a
                // landscape tablet. sw411 becomes a small screen.
                if (config.smallestScreenWidthDp >= 600) {
                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        isPortraitTablet = true;
                    } else {
                        isLandscapeTablet = true;
                    }
                } else {
                    isSmallScreen = true;
                }
            }
            
            View selectFrag1 = getActivity().findViewById(R.id.selection_fragment1);
            View selectFrag2 = getActivity().findViewById(R.id.selection_fragment2);
            
            if ((selectFrag1 != null && selectFrag1.getVisibility() == View.VISIBLE)
             || (selectFrag2 != null && selectFrag2.getVisibility() == View.VISIBLE)) {
                hasTwoPaneViews = true;
            } else {
                hasTwoPaneViews = false;
            }
        } else {
            // Service mode is always treated as a single-pane small screen.
            isLandscapeTablet = false;
            isPortraitTablet = false;
            isSmallScreen = true;
            hasTwoPaneViews = false;
        }
        
        int selectedIndex = 0;
        int selectedSubIndex = 0;
        int selectedTop = 0;
        int selectedItemTop = 0;
        // Restored values default to 0 when missing, including the sub-position, which therefore
        // starts at 0 rather than -1.
        if (savedInstanceState != null) {
            isFirstCreate = false;
            isRestoring = true;
            selectedIndex = savedInstanceState.getInt("position", 0);
            selectedSubIndex = savedInstanceState.getInt("subposition", 0);
            selectedTop = savedInstanceState.getInt("top", 0);
            selectedItemTop = savedInstanceState.getInt("itemtop", 0);
        } else {
            isFirstCreate = true;
            isRestoring = false;
            
            // On a fresh start the row comes from SpeakerCards.findIndex, and the sub-position
            // comes from whatever setSubPosition left, -1 by default.
            selectedIndex = SpeakerCards.findIndex(getHostContext(), 0);
            selectedSubIndex = selectedSubPosition;
        }
        
        if (hostedByActivity) {
            listView = (ListView) getView().findViewById(R.id.mainlist);
        } else {
            listView = (ListView) inflatedView.findViewById(R.id.mainlist);
        }
        if (listView != null) {
            listView.setFadingEdgeLength(0);
        }
        // Shared static metrics, filled only once and only if still empty.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
        }
        
        if (listView != null) {
            listView.setOnItemClickListener(this);
            itemCount = SpeakerCards.getCount();
            adapter = new CardListAdapter(this);
            listView.setAdapter(adapter);
            // Lower friction and a scaled fling velocity on HONEYCOMB and later change how far the
            // list coasts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setFriction(0.01f);
                listView.setVelocityScale((float) 0.3);
            }
            // The animation is captured before it may be cleared, so refreshList can restore it
            // later.
            layoutAnimation = listView.getLayoutAnimation();
            if (hostedByActivity) {
                if (isRestoring) {
                    listView.setLayoutAnimation(null);
                } else {
                    listView.startLayoutAnimation();
                }
            } else {
                listView.startLayoutAnimation();
            }
        }
        
        // A non-card row steps back one row, for example 3 to 2. The new row is not checked again.
        if (!SpeakerCards.isCard(selectedIndex)) {
            selectedIndex--;
        }
        
        selectedPosition = selectedIndex;
        selectedSubPosition = selectedSubIndex;
        
        if (listView != null) {
            // activityReady is still false here. The duplicate check in selectItem and onItemClick
            // therefore does not skip this call, even though the same values were just stored.
            if (isLandscapeTablet) {
                
                if (selectedIndex > 0) {
                    listView.setSelection(selectedIndex);   // Scroll to selection if necessary.
                }
                
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                
                // Priority: a pending sub-position on card 0, then the stored sub-position, then
                // the whole card with no sub-item.
                if (pendingSubPosition >= 0) {
                    selectItem(listView, null, 0, pendingSubPosition, 0);
                } else if (selectedSubIndex >= 0) {
                    selectItem(listView, null, selectedIndex, selectedSubIndex, 0);
                } else {
                    onItemClick(listView, null, selectedIndex, 0);
                }
                
            } else if (isPortraitTablet) {
                
                if (selectedIndex > 0) {
                    listView.setSelection(selectedIndex);   // Scroll to selection if necessary.
                }
                
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                
                if (pendingSubPosition >= 0) {
                    selectItem(listView, null, 0, pendingSubPosition, 0);
                } else if (selectedSubIndex >= 0) {
                    selectItem(listView, null, selectedIndex, selectedSubIndex, 0);
                } else {
                    onItemClick(listView, null, selectedIndex, 0);
                }
                
            } else {
                
                // Phones restore the scroll offset instead of a checked row, and apply only a
                // pending sub-position.
                if (isRestoring) {
                    listView.setSelectionFromTop(selectedTop, selectedItemTop);
                }
                
                if (pendingSubPosition >= 0) {
                    selectItem(listView, null, 0, pendingSubPosition, 0);
                }
            }
        }
        
        // Rebuilds only if the enabled state now differs from the last one seen.
        refreshList();
        activityReady = true;
        isFirstCreate = false;
        isRestoring = false;
        pendingSubPosition = -1;
    }
    
    public void onAttach(Activity activity) {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onAttach]");
        // Without this cast, no listener receives selection changes in activity mode.
        super.onAttach(activity);
        try {
            // The host Activity must implement ConsoleLifecycleListener. Otherwise attaching fails with a
            // descriptive ClassCastException.
            listener = (ConsoleLifecycleListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement MainSpeakerFragmentListener");
        }
    }
    
    /**
     * Only the window size is recomputed. The tablet flags keep the values from onActivityCreated.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }
    
    /**
     * No item ids are handled, so the result is always false and the event is passed on.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onContextItemSelected]");
        if (item != null) {
            switch(item.getItemId())
            {
                default:
                    break;
            }
        }
        return false;
    }
    
    /**
     * isMultiWindow becomes true only when the configuration reports exactly 480x640 dp and both
     * derived sizes are smaller than the display metrics.
     */
    public void onCreate(Bundle savedInstnceState) {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onCreate]");
        if (hostedByActivity) {
            super.onCreate(savedInstnceState);
        }
        activityReady = false;
        
        isMultiWindow = false;
        DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
        
        Configuration config = getHostContext().getResources().getConfiguration();
        int configScreenWidth = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
        int configScreenHeight = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
        SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (config.screenWidthDp == 480 && config.screenHeightDp == 640 && (configScreenWidth < screenWidth && configScreenHeight < screenHeight)) {
                SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[onCreate] ### MULTIWINDOW_APP ###");
                isMultiWindow = true;
            }
        }
        
        updateOrientation();
        SbxLog.logDebug("SbxConsole.MainSpeakerFragment", "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
    }
    
    /**
     * Adds no items. It only checks the menu info type and the view, logs, and returns.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onCreateContextMenu]");
        
        try {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (v == null) {
                SbxLog.logWarning("SbxConsole.MainSpeakerFragment", "[onCreateContextMenu] invalid item.");
                return;
            }
        } catch (ClassCastException e) {
            SbxLog.logError("SbxConsole.MainSpeakerFragment", "bad menuInfo", e);
            return;
        }
    }
    
    /**
     * Inflates sbxeffectsmenu, keeps the menu, and prepares it at once instead of waiting for the
     * next prepare pass.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.sbxeffectsmenu, menu);
        optionsMenu = menu;
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }
    
    /**
     * The layout is inflated without attaching it to the container; the caller attaches it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onCreateView]");
        if (hostedByActivity) {
             inflatedView = null;
        } else {
            inflatedView = container;
        }
        return inflater.inflate(R.layout.main_speaker_fragment, container, false);
    }
    
    /**
     * Its message codes 0 through 3 are removed in onStop and onDestroy, so queued refreshes do
     * not run after the fragment stops.
     */
    final Handler handler = new MainSpeakerRefreshHandler(this);
    
    /**
     * Detaches the adapter and drops the references to the listener, views and service Context.
     * The framework super call runs only when hosted.
     */
    public void onDestroy() {
        if (handler != null) {
            for (int i = 0; i < 4; i++) {
                handler.removeMessages(i);
            }
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        adapter = null;
        listener = null;
        inflatedView = null;
        
        serviceContext = null;
        
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onDestroy]");
        if (hostedByActivity) {
            super.onDestroy();
        }
    }
    
    public void onDestroyView() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onDestroyView]");
        super.onDestroyView();
    }
    
    public void onDetach() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onDetach]");
        super.onDetach();
    }
    
    /**
     * Selects a whole card, always with sub-position -1. It runs the same range and card checks as
     * selectItem. It differs in three ways: the duplicate check needs sub-position -1, there is no
     * pending sub-position, and there is no scroll to the top.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        int mSelectedPosition;
        if (listView != null) {
            if (parent == listView) {
                if (isLandscapeTablet && position == selectedPosition && selectedSubPosition == -1 && activityReady) {
                    return;
                }
            
                int count = 0;
                if (listView != null) {
                    try {
                        count = listView.getAdapter().getCount();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (position < 0 || position >= count) {
                    if (activityReady) {
                        listView.setItemChecked(selectedPosition, true);
                        return;
                    } else {
                        position = 0;
                    }
                }
                if (!SpeakerCards.isCard(position)) {
                    if (activityReady) {
                        listView.setItemChecked(selectedPosition, true);
                        return;
                    } else {
                        position = 0;
                    }
                }
                
                mSelectedPosition = selectedPosition;
                int mSelectedSubPosition = selectedSubPosition;
                selectedPosition = position;
                selectedSubPosition = -1;
                listView.setItemChecked(position, true);
                if (activityReady) {
                    try {
                        String mId = SpeakerCards.values.get(position);
                        SpeakerCards.setSelected(getHostContext(), mId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                if (!isRestoring && listener != null) {
                    // Real clicks pass a row view, so they count as user-initiated. Internal calls
                    // pass null, and reselect passes the list itself.
                    listener.onDialRangeChanged(position, mSelectedPosition, -1, mSelectedSubPosition, (v != null));
                }
                activityReady = true;
                return;
            }
        }
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Unregisters only if onResume registered the receiver, so a pause without a matching resume
     * does not throw.
     */
    public void onPause() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onPause]");
        if (hostedByActivity) {
            super.onPause();
        }
        
        if (receiverRegistered) {
            getHostContext().unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
    }
    
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    public void onResume() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onResume]");
        if (hostedByActivity) {
            super.onResume();
        }
        
        // Registered through the host Context in both modes; onPause undoes it.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
            getHostContext().registerReceiver(refreshReceiver, filter);
            receiverRegistered = true;
        }
        
        // In service mode the Context must be a Service for the cast. Any failure is printed and
        // ignored.
        try {
            if (hostedByActivity) {
                AnalyticsUtils.trackView((SbxApplication) getActivity().getApplication(), "Sound View");
            } else {
                AnalyticsUtils.trackView((SbxApplication) ((Service) serviceContext).getApplication(), "Sound View");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * "itemtop" is written only when a row view exists. Otherwise the restore reads 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", selectedPosition);
        outState.putInt("subposition", selectedSubPosition);
        if (listView != null) {
            outState.putInt("top", listView.getFirstVisiblePosition());
            View item = listView.getChildAt(0);
            if (item != null) {
                outState.putInt("itemtop", item.getTop());
            }
        }
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }
    
    public void onStart() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onStart]");
        if (hostedByActivity) {
            super.onStart();
        }
    }
    
    public void onStop() {
        SbxLog.logVerbose("SbxConsole.MainSpeakerFragment", "[onStop]");
        if (hostedByActivity) {
            super.onStop();
        }
        // Pending handler messages are dropped on stop as well as on destroy.
        if (handler != null) {
            for (int i = 0; i < 4; i++) {
                handler.removeMessages(i);
            }
        }
    }
}
