/*
 * Shows the voice effects as a grid or a list and turns a tap into an applied effect. It can be
 * hosted by an activity, or by a service that supplies its own Context through setHostMode. In
 * service mode the framework super calls are skipped and views are looked up in the container
 * passed to onCreateView. onCreate measures the screen, onActivityCreated finds the views, sizes
 * the grid, attaches adapters and restores the selection, and onItemClick applies the effect. A
 * broadcast receiver and a Handler, both built around this fragment, are registered in onResume
 * and released in onPause, onStop and onDestroy.
 */
package com.fennolor.apps.sbxconsole;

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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Grid/list selection of the voice effects, hosted either by an activity or by a service.
 */
public class VoiceEffectSelectionFragment extends Fragment
        implements AdapterView.OnItemClickListener {
    static final String TAG = "SbxConsole.SelectionCrystalVoiceVoiceEffectFragment";
    public int screenWidth;
    public int screenHeight;
    private int columnCount = 2;
    /**
     * Item cell width in pixels; onActivityCreated recomputes it for each grid, so this starting
     * value only counts before then.
     */
    int itemWidth = 158;
    /**
     * Grid index of the first of the two extra cells that toGridPosition and toSelectionIndex skip
     * over.
     */
    int dividerPosition = 4;
    /**
     * At most one of the three device flags is set at a time; onActivityCreated picks one, and
     * they choose the column count and the side margins.
     */
    private boolean isTabletLandscape = false;
    private boolean isTabletPortrait = false;
    private boolean isPhone = true;
    /**
     * Used only when isHostedByActivity is false; setHostMode clears it otherwise, and onDestroy
     * always clears it.
     */
    public Context hostContext = null;
    private boolean isInitialized = false;
    /**
     * True when either side panel container is present and visible in the host activity; always
     * false in service mode.
     */
    private boolean hasPanelViews = true;

    boolean isHostedByActivity = true;
    /**
     * The container passed to onCreateView in service mode, where onActivityCreated searches it
     * for the grid, list and overlay; null when hosted by an activity.
     */
    private View contentView = null;
    int itemCount = 0;
    int lastIndex = 0;
    /**
     * Index into the VoiceFxCards lists, not a grid position; convert with toGridPosition before
     * using it with the GridView.
     */
    int selectedPosition = 0;
    /**
     * Starts true, so the first updateEnabledState that finds selection disabled dims the views.
     */
    private boolean isSelectionEnabled = true;
    private BroadcastReceiver refreshReceiver;
    /**
     * Guards against a second register or unregister of refreshReceiver across repeated onResume
     * and onPause calls.
     */
    private boolean isReceiverRegistered = false;
    private Fragment callbackFragment = null;
    /**
     * Set in onCreate from a screen-size test; when true the grid width is taken from the nearest
     * measured ancestor and itemWidth is set in dp steps.
     */
    private boolean isMultiWindow = false;

    /**
     * Both flags reflect saved-state restore only while onActivityCreated runs; it resets them to
     * false at its end.
     */
    private boolean isInitialLoad = true;
    private boolean restoredFromState = false;

    public final Handler refreshHandler;
    boolean isPolling = false;

    /**
     * Starts at -1 so no orientation matches until updateOrientation has run once.
     */
    private int orientation = -1;

    @SuppressWarnings("FieldCanBeLocal")
    private Menu optionsMenu = null;


    private View disabledOverlay = null;
    @SuppressWarnings("FieldCanBeLocal")
    private GridView gridView = null;
    @SuppressWarnings("FieldCanBeLocal")
    private ListView listView = null;


    private VoiceEffectSelectionGridAdapter gridAdapter = null;
    private VoiceEffectSelectionListAdapter listAdapter = null;

    public VoiceEffectSelectionFragment() {
        refreshReceiver = new VoiceEffectSelectionRefreshReceiver(this);
        refreshHandler = new VoiceEffectSelectionRefreshHandler(this);
    }

    // the grid holds two extra cells (title and separator) at the divider position
    private int toGridPosition(final int p) {
        // Example with dividerPosition 4: index 3 stays 3, while index 4 becomes 6 because grid
        // cells 4 and 5 are the extra cells. No shift is applied when there is no grid, so list
        // positions pass through unchanged.
        int pp = p;

        if (gridView != null) {
            if (pp >= dividerPosition) {
                pp += 2;
            }
        }

        return pp;
    }

    /**
     * In service mode this returns whatever setHostMode stored, which is null after onDestroy.
     */
    final Context getHostContext() {
        if (isHostedByActivity) {
            return getActivity();
        } else {
            return hostContext;
        }
    }

    private int toSelectionIndex(final int p) {
        // Inverse of toGridPosition. With dividerPosition 4, grid 6 maps to index 4, and grid 4 or
        // 5 (the extra cells) map back to the current selectedPosition. Negative positions, and
        // positions below the divider that reach VoiceFxCards.getCount(), also fall back to
        // selectedPosition.
        int pp = p;

        if (gridView != null) {
            if (pp >= (dividerPosition + 2)) {
                pp -= 2;
            } else if ((pp >= dividerPosition) && (pp <= (dividerPosition + 1))) {
                pp = selectedPosition;
            } else if ((pp < 0) || (pp >= VoiceFxCards.getCount())) {
                pp = selectedPosition;
            }
        }

        return pp;
    }

    private void updateOrientation() {
        // Fills screenWidth and screenHeight, first from the raw display metrics and then, where
        // the configuration reports dp sizes, from those sizes converted back to pixels.
        final Configuration config = getHostContext().getResources().getConfiguration();
        if (orientation == config.orientation) {
            SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }

        DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            // Both branches record the orientation and take the same width and height, so
            // orientation only changes the stored value, never which side is the width.
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = width;
            screenHeight = height;
        } else {
            SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = width;
            screenHeight = height;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
                (config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
            // Adding 0.5 before the int cast rounds to nearest; for example 359.6px becomes 360
            // instead of 359.
            screenWidth = (int) (
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            config.screenWidthDp, displayMetrics) + 0.5f);
            screenHeight = (int) (
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            config.screenHeightDp, displayMetrics) + 0.5f);

            SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " +
                    config.screenWidthDp + "x" + config.screenHeightDp);
        }
    }

    final int alignDividerPosition(int selectedPosition) {
        // Rounds selectedPosition up to the next multiple of columnCount so the extra cells start
        // a fresh row, and returns the cell after the divider. With 3 columns, 4 gives divider 4 +
        // (3 - 1) = 6 and returns 7; 6 is already aligned and also returns 7. The parameter
        // shadows the field, and the call changes dividerPosition.
        int pos = 0;

        if ((selectedPosition % columnCount) == 0) {
            dividerPosition = selectedPosition;
        } else {
            dividerPosition = selectedPosition + (columnCount - selectedPosition % columnCount);
        }
        pos = dividerPosition + 1;

        return pos;
    }

    final void updateEnabledState() {
        // The views are only touched when the enabled state flips, so repeated calls with no
        // change do nothing.
        boolean wasSelectionEnabled = isSelectionEnabled;

        if (DeviceControl.isConnected()) {
            // When connected, selection follows ConsoleState.voiceFocusEnabled; when
            // disconnected it is always enabled.
            isSelectionEnabled = ConsoleState.voiceFocusEnabled;
        } else {
            isSelectionEnabled = true;
        }

        if (isSelectionEnabled != wasSelectionEnabled) {
            if (isSelectionEnabled) {
                if (gridView != null) {
                    gridView.setAlpha(1.0f);
                }

                if (listView != null) {
                    listView.setAlpha(1.0f);
                }

                if (disabledOverlay != null) {
                    disabledOverlay.setVisibility(View.GONE);
                }
            } else {
                if (gridView != null) {
                    // Disabled means 10% alpha on the grid and list plus the visible overlay;
                    // enabling restores full alpha and hides it.
                    gridView.setAlpha(0.1f);
                }

                if (listView != null) {
                    listView.setAlpha(0.1f);
                }

                if (disabledOverlay != null) {
                    disabledOverlay.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    final void reapplySelection() {
        // Syncs the view with the effect that VoiceFxCards reports for the host. Passing id -1
        // makes onItemClick skip applyEffectState, and the null view bypasses its animation check,
        // so only setVoiceEffect, analytics and the callback run.
        int effectIndex = VoiceFxCards.findEffectIndex(getHostContext(), 0);

        if (effectIndex != selectedPosition) {
            if (gridView != null) {
                onItemClick(gridView, null, toGridPosition(effectIndex), -1);
            }

            if (listView != null) {
                onItemClick(listView, null, effectIndex, -1);
            }
        }
    }

    /*** PUBLIC ***/
    public void setCallbackFragment(final Fragment f) {
        // Only MainSpeakerFragment and MainCrystalVoiceFragment callbacks are acted on by
        // onItemClick; any other fragment is stored but never called.
        callbackFragment = f;
    }

    public void setHostMode(final boolean isFragment, final Context context) {
        // The flag is named isFragment but means hosted by an activity; call this before onCreate,
        // since onCreate already resolves the host Context through getHostContext.
        isHostedByActivity = isFragment;

        if (isHostedByActivity) {
            hostContext = null;
        } else {
            hostContext = context;
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        SbxLog.logVerbose(TAG, "[onActivityCreated]");

        if (isHostedByActivity) {
            super.onActivityCreated(savedInstanceState);
        }

        // Device control and the card lists are loaded before the adapters below are created from
        // them.
        DeviceControl.init(getHostContext());
        DeviceManager.loadAllCards(getHostContext());

        // panel
        if (isHostedByActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                isTabletLandscape = false;
                isTabletPortrait = false;
                isPhone = false;

                final Configuration config = getHostContext().getResources().getConfiguration();
                // A smallest width of 600dp or more counts as a tablet, split by orientation;
                // below API 13 the phone default from the fields is kept.
                if (config.smallestScreenWidthDp >= 600) {
                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        isTabletPortrait = true;
                    } else {
                        isTabletLandscape = true;
                    }
                } else {
                    isPhone = true;
                }
            }

            View fragmentView1 = getActivity().findViewById(R.id.selection_fragment1);
            View fragmentView2 = getActivity().findViewById(R.id.selection_fragment2);
            hasPanelViews = (((fragmentView1 != null) && (fragmentView1.getVisibility() == View.VISIBLE)) ||
                    ((fragmentView2 != null) && (fragmentView2.getVisibility() == View.VISIBLE)));
        } else {
            isTabletLandscape = false;
            isTabletPortrait = false;
            isPhone = true;
            hasPanelViews = false;
        }

        int savedPosition = 0;
        int savedTop = 0;
        int savedItemTop = 0;

        if (savedInstanceState != null) {
            // On restore the saved index is used; on a fresh start the selection comes from the
            // effect VoiceFxCards finds for the host.
            isInitialLoad = false;
            restoredFromState = true;

            savedPosition = savedInstanceState.getInt("position", 0);
            savedTop = savedInstanceState.getInt("top", 0);
            savedItemTop = savedInstanceState.getInt("itemtop", 0);
        } else {
            isInitialLoad = true;
            restoredFromState = false;

            savedPosition = VoiceFxCards.findEffectIndex(getHostContext(), 0);
        }

        if (isHostedByActivity) {
            // In service mode getView is not used; the views come from the container that
            // onCreateView stored in contentView, so the inflated layout must already have been
            // added to it.
            gridView = (GridView) getView().findViewById(R.id.selectiongrid);
            listView = (ListView) getView().findViewById(R.id.selectionlist);
            disabledOverlay = (View) getView().findViewById(R.id.selection_off);
        } else {
            gridView = (GridView) contentView.findViewById(R.id.selectiongrid);
            listView = (ListView) contentView.findViewById(R.id.selectionlist);
            disabledOverlay = (View) contentView.findViewById(R.id.selection_off);
        }

        if (gridView != null) {
            gridView.setFadingEdgeLength(0);
        }

        if (listView != null) {
            listView.setFadingEdgeLength(0);
        }

        // Utils.displayMetrics is filled once, by whichever instance gets here first, and is then
        // reused.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
        }

        if (gridView != null) {
            // fixed grid column count
            if (isTabletLandscape) {
                columnCount = 5;
            } else if (isTabletPortrait) {
                columnCount = 5;
            } else {
                columnCount = 3;
            }

            gridView.setNumColumns(columnCount);

            // compute itemWidth
            int gridWidth = gridView.getWidth();
            // An unmeasured grid reports 0, so the first ancestor with a positive width is used
            // instead; if none has one, the screen-based fallback below applies.
            if (gridWidth <= 0) {
                try {
                    View w = gridView;
                    while (w != null) {
                        if (!(w.getParent() instanceof View)) {
                            break;
                        }

                        w = (View) w.getParent();
                        if (w == null) {
                            break;
                        }

                        gridWidth = w.getWidth();
                        if (gridWidth > 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (gridWidth <= 0) {
                if (isHostedByActivity) {
                    if (isTabletLandscape) {
                        // The left panel's width is subtracted so the grid only spans the area to
                        // its right.
                        gridWidth = screenWidth - getHostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
                    } else if (isTabletPortrait) {
                        gridWidth = screenWidth;
                    } else {
                        // portrait
                        gridWidth = screenWidth;
                    }
                } else {
                    // Service mode has no screen-derived layout to fall back on, so a fixed 360dp
                    // width is assumed.
                    gridWidth = (int) Utils.dpToPx(360);
                }
            }


            if (isHostedByActivity) {
                if (isTabletLandscape) {
                    // highdens tablets
                    final Configuration config = getHostContext().getResources().getConfiguration();
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
                            (config.smallestScreenWidthDp >= 720)) {
                        // Each branch takes equal left and right margins off the width and divides
                        // the rest evenly; wider screens get larger margins.
                        itemWidth = (gridWidth - (int) Utils.dpToPx(80) - (int) Utils.dpToPx(80)) / columnCount;
                    } else {
                        // phones & small tablets
                        itemWidth = (gridWidth - (int) Utils.dpToPx(50) - (int) Utils.dpToPx(50)) / columnCount;
                    }
                } else if (isTabletPortrait) {
                    // highdensity tablets
                    final Configuration config = getHostContext().getResources().getConfiguration();
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
                            (config.smallestScreenWidthDp >= 720)) {
                        itemWidth = (gridWidth - (int) Utils.dpToPx(80) - (int) Utils.dpToPx(80)) / columnCount;
                    } else {
                        // phones & small tablets in portrait
                        itemWidth = (gridWidth - (int) Utils.dpToPx(50) - (int) Utils.dpToPx(50)) / columnCount;
                    }
                } else {
                    // phone in portrait
                    final Configuration config = getHostContext().getResources().getConfiguration();
                    // highres phones
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
                            (config.smallestScreenWidthDp >= 360)) {
                        itemWidth = (gridWidth - (int) Utils.dpToPx(12) - (int) Utils.dpToPx(12)) / columnCount;
                    } else {
                        // ldpi to mdpi phones
                        itemWidth = (gridWidth - (int) Utils.dpToPx(5) - (int) Utils.dpToPx(5)) / columnCount;
                    }
                }
            } else {
                itemWidth = (gridWidth - (int) Utils.dpToPx(8) - (int) Utils.dpToPx(8)) / columnCount;
            }

            // Left padding centers the row of cells; for example gridWidth 720 with 3 columns of
            // 200 leaves (720 - 600) / 2 = 60.
            int centerPadding = (gridWidth - columnCount * itemWidth) / 2;
            gridView.setPadding(centerPadding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
            // Each column is made columnCount cells wide, and the negative spacing pulls the next
            // column back by all but one cell, so columns start itemWidth apart (columnWidth +
            // spacing = itemWidth).
            gridView.setHorizontalSpacing(((0 + ((columnCount - 1) * itemWidth)) * -1));
            gridView.setColumnWidth(itemWidth * columnCount);

            if (isMultiWindow) {
                try {
                    View w = gridView;
                    while (w != null) {
                        if (!(w.getParent() instanceof View)) {
                            break;
                        }

                        w = (View) w.getParent();
                        if (w == null) {
                            break;
                        }

                        int parentWidth = w.getWidth();
                        if (parentWidth > 0) {
                            gridWidth = parentWidth;
                            break;
                        }
                    }

                    DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
                    // Measured ancestor width in dp decides the cell size: 800dp or more gives
                    // 150dp, 400dp or more 130dp, and narrower keeps the computed width.
                    int widthDp = (int) (gridWidth / displayMetrics.density);
                    SbxLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + widthDp);

                    if (widthDp >= 800) {
                        itemWidth = (int)Utils.dpToPx(150);
                    } else if (widthDp >= 400) {
                        itemWidth = (int)Utils.dpToPx(130);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                centerPadding = (gridWidth - columnCount * itemWidth) / 2;
                gridView.setPadding(centerPadding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing(((0 + ((columnCount - 1) * itemWidth)) * -1));
                gridView.setColumnWidth(itemWidth * columnCount);
            }

            // Whatever was computed above is clamped to 100 to 128dp, and the padding, spacing and
            // column width are set again from the clamped value.
            if ((itemWidth < (int)Utils.dpToPx(100)) ||
                    (itemWidth > (int)Utils.dpToPx(128))) {
                if (itemWidth < (int)Utils.dpToPx(100)) {
                    itemWidth = (int)Utils.dpToPx(100);
                } else if (itemWidth > (int)Utils.dpToPx(128)) {
                    itemWidth = (int)Utils.dpToPx(128);
                }

                centerPadding = (gridWidth - columnCount * itemWidth) / 2;
                gridView.setPadding(centerPadding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing(((0 + ((columnCount - 1) * itemWidth)) * -1));
                gridView.setColumnWidth(itemWidth * columnCount);
            }

            // set the on-click listener method
            gridView.setOnItemClickListener(this);
            // The adapter is created after the layout values, since it takes this fragment and may
            // read itemWidth and columnCount from it.
            itemCount = VoiceFxCards.getCount();
            gridAdapter = new VoiceEffectSelectionGridAdapter(this);
            gridView.setAdapter(gridAdapter);
        }

        if (listView != null) {
            // adds quotes as footer
            LayoutInflater inflater = (LayoutInflater) getHostContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer is added with isSelectable false, so tapping the quote block does not
            // select an effect.
            View v = inflater.inflate(R.layout.selection_list_quotes, listView, false);
            if (v != null) {
                TextView title = (TextView) v.findViewById(R.id.quote_title);
                TextView desc = (TextView) v.findViewById(R.id.quote_description);

                if (title != null) {
                    title.setText(getHostContext().getResources().getString(R.string.voice_fx));
                }

                if (desc != null) {
                    desc.setText(getHostContext().getResources().getString(R.string.voicefx_description));
                }

                listView.addFooterView(v, null, false);
            }

            // add an on-click listener method
            listView.setOnItemClickListener(this);
            itemCount = VoiceFxCards.getCount();
            listAdapter = new VoiceEffectSelectionListAdapter(this);
            listView.setAdapter(listAdapter);
        }

        selectedPosition = savedPosition;

        // if savedPosition > a single row
        if (gridView != null) {
            // Beyond the first row the grid scrolls to one row before the selected cell so that
            // the cell is visible with the row above it.
            if (savedPosition > (columnCount - 1)) {
                gridView.setSelection(toGridPosition(savedPosition) - columnCount);
            }

            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // isInitialized is false here, so this call only checks the cell and sets
            // isInitialized; it does not apply the effect or notify the callback.
            onItemClick(gridView, null, toGridPosition(savedPosition), 0);
        }

        if (listView != null) {
            if (savedPosition > 0) {
                listView.setSelection(savedPosition);
            }

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            onItemClick(listView, null, savedPosition, 0);
        }

        // Runs after the views exist so the dimmed or enabled state can be applied to them.
        updateEnabledState();
        isInitialized = true;
        isInitialLoad = false;
        restoredFromState = false;
    }

    @Override
    public void onAttach(final Activity activity) {
        SbxLog.logVerbose(TAG, "[onAttach]");
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        SbxLog.logVerbose(TAG, "[onContextItemSelected]");
        if (item != null) {
            final int id = item.getItemId();
            // No context menu items are handled; returning false lets other handlers take the
            // item.
            switch (id) {
                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        SbxLog.logVerbose(TAG, "[onCreate]");
        // In service mode the framework super call is skipped, so the hosting service must call
        // these lifecycle methods itself in the usual order.
        if (isHostedByActivity) {
            super.onCreate(savedInstanceState);
        }

        isInitialized = false;
        isMultiWindow = false;

        DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        SbxLog.logDebug(TAG, "[onCreate] metrics " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

        final Configuration config = getHostContext().getResources().getConfiguration();
        // Both dp sizes are passed through complexToDimensionPixelSize and compared with the raw
        // pixel metrics; only when both fall short and the configuration reports exactly 480x640dp
        // is multi-window mode assumed.
        int rw = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
        int rh = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
        SbxLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);

        // note: multiwindow mode, lower dimensions
        if    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
                (config.screenWidthDp == 480) && (config.screenHeightDp == 640) &&
                (rw < w) && (rh < h)) {
            SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
            isMultiWindow = true;
        }

        // Screen sizes must be set here, since onActivityCreated falls back on screenWidth when
        // the grid cannot be measured.
        updateOrientation();
        SbxLog.logDebug(TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
        try {
            // The cast only checks the type of menuInfo; a wrong type is logged as an error, any
            // non-null view returns quietly, and only a null view reaches the warning.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (v != null) {
                return;
            }
        } catch (ClassCastException e) {
            SbxLog.logError(TAG, "bad menuInfo", e);
            return;
        }

        SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is inflated from the resource, kept in optionsMenu, and immediately passed
        // through onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.sbxeffectsmenu, menu);

        this.optionsMenu = menu;
        if (this.optionsMenu != null) {
            onPrepareOptionsMenu(this.optionsMenu);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        SbxLog.logVerbose(TAG, "[onCreateView]");
        if (isHostedByActivity) {
            // Inflate the layout for this fragment
            contentView = null;
            // In service mode the layout is inflated without attaching it, and contentView keeps
            // the container for the view lookups in onActivityCreated.
            return inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
        } else {
            contentView = container;
            return inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
        }
    }

    @Override
    public void onDestroy() {
        if (refreshHandler != null) {
            // Drops any pending handler messages with codes 0 through 3 so none arrive after
            // teardown.
            for (int i = 0; i < 4; i++) {
                refreshHandler.removeMessages(i);
            }
        }

        if (gridView != null) {
            // Detaching the adapters before dropping them lets nothing keep rendering through this
            // fragment.
            gridView.setAdapter(null);
        }
        gridAdapter = null;

        if (listView != null) {
            listView.setAdapter(null);
        }
        listAdapter = null;

        contentView = null;
        hostContext = null;

        SbxLog.logVerbose(TAG, "[onDestroy]");
        if (isHostedByActivity) {
            super.onDestroy();
        }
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

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // Grid positions include the two extra cells, while the list uses selection indexes
        // directly.
        int oldSelectedPosition = selectedPosition;

        if ((gridView != null) && (parent == gridView)) {
            // A real tap (non-null view) while the device bar is animating is rejected: the old
            // cell is checked again and the bar animation is run instead.
            if (DeviceManager.isAnimating() && (view != null)) {
                gridView.setItemChecked(toGridPosition(selectedPosition), true);
                DeviceManager.animateBottomBar(getHostContext());
                return;
            }

            int itemCount = 0;
            try {
                itemCount = gridView.getAdapter().getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Once initialized, an out-of-range or extra-cell position leaves the selection
            // unchanged; during the first call from onActivityCreated it falls back to index 0.
            if ((position < 0) || (position >= itemCount)) {
                if (isInitialized) {
                    gridView.setItemChecked(toGridPosition(selectedPosition), true);
                    return;
                }

                position = 0;
            }

            if ((position >= dividerPosition) &&
                    (position <= (dividerPosition + 1))) {
                if (isInitialized) {
                    gridView.setItemChecked(toGridPosition(selectedPosition), true);
                    return;
                }

                position = 0;
            }

            // Converting back and forth re-checks the exact grid cell for the resolved index,
            // which keeps the two extra cells from ever staying checked.
            selectedPosition = toSelectionIndex(position);
            gridView.setItemChecked(toGridPosition(selectedPosition), true);
        } else if ((listView != null) && (parent == listView)) {
            if (DeviceManager.isAnimating() && (view != null)) {
                listView.setItemChecked(selectedPosition, true);
                DeviceManager.animateBottomBar(getHostContext());
                return;
            }
            int itemCount = 0;
            try {
                itemCount = listView.getAdapter().getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ((position < 0) || (position >= itemCount)) {
                if (isInitialized) {
                    listView.setItemChecked(selectedPosition, true);
                    return;
                }
                position = 0;
            }

            selectedPosition = position;
            listView.setItemChecked(selectedPosition, true);
        }

        if (isInitialized) {
            try {
                // states, effectIds and labels are parallel lists indexed by selectedPosition; an
                // index past their end throws and is caught below, so no effect is applied.
                String voiceFxLabel = VoiceFxCards.states.get(selectedPosition);
                int voiceFxId = VoiceFxCards.effectIds.get(selectedPosition).intValue();
                VoiceFxCards.setVoiceEffect(getHostContext(), voiceFxId);

                // Only clicks with a non-negative id apply the full effect state; reapplySelection
                // passes -1 to skip it.
                if (id >= 0) {
                    VoiceFxCards.applyEffectState(getHostContext(), voiceFxLabel, voiceFxId);
                }

                try {
                    String effect = VoiceFxCards.labels.get(selectedPosition);

                    // either an activity/fragment
                    if (isHostedByActivity) {
                        AnalyticsUtils.trackVoiceMorph((SbxApplication) getActivity().getApplication(), effect);
                    } else {
                        // In service mode the host Context is cast to Service to reach the
                        // application; any failure here is caught so it cannot block the callback
                        // below.
                        AnalyticsUtils.trackVoiceMorph((SbxApplication) ((Service) hostContext).getApplication(), effect);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (callbackFragment != null) {
                    // Notifies the parent after every applied selection, using the method each
                    // parent type exposes.
                    if (callbackFragment instanceof MainSpeakerFragment) {
                        ((MainSpeakerFragment)callbackFragment).onChildAttached(this);
                    } else if (callbackFragment instanceof MainCrystalVoiceFragment) {
                        ((MainCrystalVoiceFragment)callbackFragment).onChildFragmentAdded(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isInitialized) {
            // After the first call every later click applies its effect.
            isInitialized = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onPause() {
        SbxLog.logVerbose(TAG, "[onPause]");
        if (isHostedByActivity) {
            super.onPause();
        }

        if (isReceiverRegistered) {
            // Paired with the registration in onResume; the flag keeps the two calls balanced.
            getHostContext().unregisterReceiver(refreshReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onResume() {
        SbxLog.logVerbose(TAG, "[onResume]");
        if (isHostedByActivity) {
            super.onResume();
        }

        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            // The receiver listens only for the REFRESH_VIEW action, and every resume also queues
            // one MSG_REFRESH so the view catches up on changes made while it was paused.
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
            getHostContext().registerReceiver(refreshReceiver, filter);
            isReceiverRegistered = true;

        }

        if (refreshHandler != null) {
            refreshHandler.sendEmptyMessage(VoiceEffectSelectionRefreshHandler.MSG_REFRESH);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The selection index is saved, not the grid position, so restore can convert it again for
        // the current divider.
        outState.putInt("position", selectedPosition);

        // save scroll position
        if (gridView != null) {
            final int top = gridView.getFirstVisiblePosition();
            outState.putInt("top", top);

            // itemtop is saved only when a child is laid out; restore reads 0 when it is missing.
            final View item = gridView.getChildAt(0);
            if (item != null) {
                final int itemTop = item.getTop();
                outState.putInt("itemtop", itemTop);
            }
        }

        if (listView != null) {
            // If both a grid and a list exist, the list's scroll values overwrite the grid's.
            final int top = listView.getFirstVisiblePosition();
            outState.putInt("top", top);

            final View item = listView.getChildAt(0);
            if (item != null) {
                final int itemTop = item.getTop();
                outState.putInt("itemtop", itemTop);
            }
        }

        SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        SbxLog.logVerbose(TAG, "[onStart]");
        if (isHostedByActivity) {
            super.onStart();
        }
    }

    @Override
    public void onStop() {
        SbxLog.logVerbose(TAG, "[onStop]");
        if (isHostedByActivity) {
            super.onStop();
        }

        // Same cleanup as in onDestroy, so no refresh runs while the fragment is stopped; onResume
        // queues a new one.
        if (refreshHandler != null) {
            for (int i = 0; i < 4; i++) {
                refreshHandler.removeMessages(i);
            }
        }
    }
}
