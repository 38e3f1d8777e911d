/*
 * The lifecycle calls have to run in a set order. onCreate measures the screen and checks for
 * multi-window, onCreateView inflates the layout, and onActivityCreated finds the views, sizes the
 * grid, attaches the adapters and checks the first item through onItemClick. onResume and onPause
 * register and unregister the REFRESH_VIEW receiver as a pair, and onStop and onDestroy drain the
 * refresh handler. selectedPosition is always a model index, and toGridPosition and
 * toModelPosition convert it around the two section cells. Every later change, whether a tap or
 * one replayed by syncSelection, goes through onItemClick, which stores the card, reports the
 * preset label and notifies the parent fragment.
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows the Voice Focus cards in a grid or a list, keeps the checked item in step with
 * OmniFocusCards2, and pushes the matching preset when the user picks one. It works both inside an
 * activity and without one; see setHost.
 */
public class SelectionCrystalVoiceVoiceFocusFragment extends Fragment implements OnItemClickListener {
    static final String TAG = "SbxConsole.SelectionCrystalVoiceVoiceFocusFragment";
    
    /**
     * Filled by updateOrientation in pixels. It takes the configuration's dp size when one is
     * available and the raw display metrics otherwise.
     */
    public int screenWidth;
    public int screenHeight;
    
    // Number of columns to produce. We have to calculate this manually.
    private int columnCount = 2;
    
    /**
     * Default card width. onActivityCreated recomputes it from the available width whenever a grid
     * is present.
     */
    int itemWidth = 158;
    
    /**
     * Grid index where two non-selectable section cells begin. Model items from here on sit two
     * cells later in the grid.
     */
    int sectionStart = 4;
    
    /**
     * Set in onActivityCreated from smallestScreenWidthDp and orientation. These flags choose the
     * column count, the padding used for itemWidth, and the fallback width.
     */
    private boolean tabletLandscape = false;
    private boolean tabletPortrait = false;
    private boolean phoneLayout = true;
    
    // Used when not hosted by an activity
    public Context hostContext = null;
    /**
     * False until the first onItemClick finishes. While it is false, onItemClick accepts a
     * repeated position, falls back to item 0 for an invalid one, and sends no selection event.
     */
    private boolean initialized = false;
    
    private boolean hasSidePanels = true;
    
    /**
     * When false, the lifecycle overrides skip their super calls and hostContext stands in for the
     * activity.
     */
    boolean hostedByActivity = true;    
    /**
     * Holds the container passed to onCreateView in non-activity mode. onActivityCreated searches
     * it for the grid, the list and the overlay, and onDestroy clears it.
     */
    private View containerView = null;
    
    /**
     * Set to OmniFocusCards2.getCount() just before each adapter is created.
     */
    int itemCount = 0;
    int layoutVersion = 0;
    /**
     * Always a model index, never a grid index. The grid side converts it with toGridPosition
     * whenever it checks an item.
     */
    int selectedPosition = 0;
    
    /**
     * False while the cards are dimmed. It starts true, so updateDimming changes the views only
     * once the mode actually flips.
     */
    private boolean normalMode = true;
    
    // Properties
    private boolean receiverRegistered = false;
    
    /**
     * The parent that onItemClick notifies after each selection once setup is done. Only
     * MainSpeakerFragment and MainCrystalVoiceFragment parents get a callback.
     */
    private Fragment callbackFragment = null;
    
    /**
     * Set in onCreate. When true, onActivityCreated measures the grid's parent width again and
     * applies fixed card widths.
     */
    private boolean multiWindow = false;
    
    private boolean freshStart = true;
    private boolean restored = false;
    boolean refreshPending = false;
    
    /**
     * Starts at -1, so the first comparison in updateOrientation never matches a real orientation.
     */
    private int orientation = -1;
    
    private Menu optionsMenu = null;
    
    // UI elements
    private View selectionOffView = null;
    /**
     * Either view may be missing from the inflated layout, so every use checks for null.
     * toGridPosition and toModelPosition apply their offset only while a grid is present.
     */
    private GridView gridView = null;
    private ListView listView = null;
    
    private SelectionCrystalVoiceVoiceFocusGridAdapter gridAdapter = null;
    private SelectionVerticalAdapter listAdapter = null;
    
    // Translate the item position for the GridView
    private int toGridPosition(int position) {
        // The list has no section cells, so without a grid the model and view indexes are the
        // same.
        if (gridView == null)
            return position;
        else if (position >= this.sectionStart) {
            // Skips the two section cells. With sectionStart 4, model 3 stays at 3 and model 4
            // becomes grid 6.
            return position + 2;
        }
        else
            return position;
    }
    
    /**
     * Every resource lookup goes through here. In non-activity mode it is null until setHost runs
     * and again after onDestroy.
     */
    final Context getHostContext() {
        return (this.hostedByActivity ? getActivity() : this.hostContext);
    }
    
    // Translate the item position for the GridView back to the Model
    private int toModelPosition(int position) {
        // Inverse of toGridPosition. With sectionStart 4, grid 6 gives model 4.
        if (gridView == null)
            return position;
        else if (position >= this.sectionStart+2) {
            // The two section cells (grid 4 and 5 in the example) and out-of-range indexes map to
            // the current selection, so the selection stays unchanged.
            return position - 2;
        }
        else if (position >= this.sectionStart && position <= (this.sectionStart + 1))
            return this.selectedPosition;
        else if (position < 0 || position >= OmniFocusCards2.getCount()) {
            return this.selectedPosition;
        }
        else
            return position;
    }
    
    // Get screen information
    private void updateOrientation() {
        // Called from onCreate and onConfigurationChanged. getHostContext must return a context
        // here, so in non-activity mode setHost must have run first.
        Configuration config = getHostContext().getResources().getConfiguration();
        
        // This check only logs. The sizes below are recomputed even when the orientation has not
        // changed.
        if (this.orientation == config.orientation) {
            // No changes!
            SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }
        
        DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        
        // Both branches store the same raw pixel size. Only the recorded orientation differs
        // between them.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
            this.orientation = Configuration.ORIENTATION_LANDSCAPE;
            this.screenWidth = width;
            this.screenHeight = height;
        }
        else {
            SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
            this.orientation = Configuration.ORIENTATION_PORTRAIT;
            this.screenWidth = width;
            this.screenHeight = height;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int dpWidth = config.screenWidthDp;
            int dpHeight = config.screenHeightDp;
            
            // When a dp size is available it replaces the raw pixel metrics. It is converted to
            // pixels and rounded by adding 0.5 before truncating.
            if (dpWidth > 0 && dpHeight > 0) {
                // For example, 360dp at density 3 gives 1080.0 and rounds to 1080, while 361dp at
                // density 1.5 gives 541.5 and rounds to 542.
                int w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, metrics) + 0.5f);
                int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, metrics) + 0.5f);
                
                this.screenWidth = w;
                this.screenHeight = h;
                
                SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
            }
        }
    }
    
    // Snap to the correct item positions.
    final int alignToColumns(int index) {
        // Rounds index up to a multiple of columnCount so the section cells start a new row. With
        // 2 columns, index 5 gives sectionStart 6 and returns 7, and index 4 gives 4 and returns
        // 5.
        if (index % this.columnCount == 0) {
            this.sectionStart = index;
        }
        else {
            this.sectionStart = (this.columnCount - (index % this.columnCount)) + index;
        }
        // Besides returning a count, this rewrites sectionStart, which toGridPosition,
        // toModelPosition and onItemClick all read. With 3 columns and index 7, sectionStart
        // becomes 9 and the count is 10.
        return (this.sectionStart + 1); // The "Off" item is there...
    }
    
    public void setCallbackFragment(Fragment parent) {
        // May be set at any time. onItemClick reads it only after setup has finished.
        this.callbackFragment = parent;
    }
    
    /**
     * Must run before onCreate, which already resolves resources through getHostContext.
     */
    public void setHost(boolean hostedByActivity, Context context) {
        // In activity mode any context passed in is ignored and hostContext is cleared, so
        // getActivity becomes the only source.
        this.hostedByActivity = hostedByActivity;
        
        if (this.hostedByActivity)
            this.hostContext = null;
        else
            this.hostContext = context;
    }
    
    /**
     * Called at the end of onActivityCreated. It reads DeviceControl and ConsoleState, so both
     * must already reflect the device by then.
     */
    final void updateDimming() {
        boolean oldNormalMode = this.normalMode;
        
        // When no device is connected the cards are never dimmed.
        if (DeviceControl.isConnected())
            this.normalMode = ConsoleState.voiceFocusEnabled;
        else
            this.normalMode = true;
        
        // Switch mode?
        if (this.normalMode != oldNormalMode) {
            // Dimmed mode fades both views to 0.1 alpha and shows the "off" overlay. Normal mode
            // undoes both.
            if (this.normalMode) {
                if (this.gridView != null)
                    this.gridView.setAlpha(1.0f);
                
                if (this.listView != null)
                    this.listView.setAlpha(1.0f);
                
                if (this.selectionOffView != null)
                    this.selectionOffView.setVisibility(View.GONE);
            } else {
                if (this.gridView != null)
                    this.gridView.setAlpha(0.1f);
                
                if (this.listView != null)
                    this.listView.setAlpha(0.1f);
                
                if (this.selectionOffView != null)
                    this.selectionOffView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    // Synchronize selectedPosition with effectsenabled
    final void syncSelection() {
        // ** Sync the selection **
        // Any change?
        int newIndex = OmniFocusCards2.findIndex(getHostContext(), 0);
        // Replays the change through onItemClick with a null view and id -1. The null view gets
        // past the animation guard, and id -1 records the selection without calling applySelected.
        // The grid expects a grid index, so the index is translated for it only.
        if (newIndex != this.selectedPosition) {
            // When both views exist, the grid call sets selectedPosition first. The list call with
            // the same index then returns early as a repeat tap.
            if (this.gridView != null)
                onItemClick(this.gridView, null, toGridPosition(newIndex), -1);
            
            if (this.listView != null)
                onItemClick(this.listView, null, newIndex, -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Model index that will be checked at the end of setup.
        int pos = 0;
        SbxLog.logVerbose(TAG, "[onActivityCreated]");
        
        if (this.hostedByActivity)
            super.onActivityCreated(savedInstanceState);
        
        // Both calls run before the first OmniFocusCards2 lookup below. In non-activity mode they
        // need the context supplied by setHost.
        DeviceControl.init(getHostContext());
        
        DeviceManager.loadAllCards(getHostContext());
        
        // Below HONEYCOMB_MR2 the three layout flags keep their field defaults, which means the
        // phone layout.
        if (this.hostedByActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                this.tabletLandscape = false;
                this.tabletPortrait = false;
                this.phoneLayout = false;
                
                Configuration config = getHostContext().getResources().getConfiguration();
                
                // Tablet layouts from a smallest width of 600dp
                if (config.smallestScreenWidthDp >= 600) {
                    if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
                        this.tabletPortrait = true;
                    else
                        this.tabletLandscape = true;
                }
                else {
                    this.phoneLayout = true;
                }
            }
            
            // Check panels
            View panelLeft = getActivity().findViewById(R.id.selection_fragment1);
            // Side panels are looked up only with an activity. In popup mode hasSidePanels is
            // forced to false below.
            View panelRight = getActivity().findViewById(R.id.selection_fragment2);
            
            // True if either side panel exists and is visible.
            this.hasSidePanels = ((panelLeft != null && (panelLeft.getVisibility() == View.VISIBLE)) || (panelRight != null && (panelRight.getVisibility() == View.VISIBLE)));
        }
        else {
            this.tabletLandscape = false;
            this.tabletPortrait = false;
            this.phoneLayout = true;
            this.hasSidePanels = false;
        }
        
        // Are we being restored from a previous state?
        if (savedInstanceState != null) {
            this.freshStart = false;
            this.restored = true;
            
            // Only the saved position is applied. Without saved state, the stored selection is
            // used, with 0 as the fallback.
            pos = savedInstanceState.getInt("position", 0);
            
            int top = savedInstanceState.getInt("top", 0);
            int itemTop = savedInstanceState.getInt("itemtop", 0);
        } else {
            this.freshStart = true;
            this.restored = false;
            
            pos = OmniFocusCards2.findIndex(getHostContext(), 0);
        }
        
        // UI elements
        if (this.hostedByActivity) {
            // getView() is the view returned by onCreateView. The activity layout must contain
            // these ids for the grid, the list or the overlay to be used.
            this.gridView = (GridView) getView().findViewById(R.id.selectiongrid);
            this.listView = (ListView) getView().findViewById(R.id.selectionlist);
            this.selectionOffView = getView().findViewById(R.id.selection_off);
        }
        else {
            // Without an activity, the views are looked up in the container captured by
            // onCreateView, so that call must come first.
            this.gridView = (GridView) this.containerView.findViewById(R.id.selectiongrid);
            this.listView = (ListView) this.containerView.findViewById(R.id.selectionlist);
            this.selectionOffView = this.containerView.findViewById(R.id.selection_off);
        }
        
        if (this.gridView != null)
            this.gridView.setFadingEdgeLength(0);
        
        if (this.listView != null)
            this.listView.setFadingEdgeLength(0);
    
        // Shared metrics are filled in only once, by whichever instance gets here first.
        if (Utils.displayMetrics == null) {
            Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
        }
        
        if (this.gridView != null) {
            if (this.tabletLandscape) {
                // Three columns on any tablet and two otherwise. The same count feeds
                // alignToColumns, the itemWidth division and the grid geometry.
                this.columnCount = 3;
            }
            else if (this.tabletPortrait) {
                this.columnCount = 3;
            }
            else {
                this.columnCount = 2;
            }
            
            this.gridView.setNumColumns(this.columnCount);
            
            // ## Calculate the grid position
            // Get the available width of the grid control.
            int maxwidth = this.gridView.getWidth();
            
            // Otherwise use the first parent that has a width
            try {
                if (maxwidth <= 0) {
                    View view = this.gridView;
                    
                    // Stops at the first ancestor with a positive width, or at the root.
                    while (view != null && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                        
                        if (view == null)
                            break;
                        
                        maxwidth = view.getWidth();
                        
                        if (maxwidth > 0)
                            break;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Last resort: the screen width from updateOrientation, minus the left panel in tablet
            // landscape, or 360dp when not hosted by an activity.
            if (maxwidth <= 0) {
                if (this.hostedByActivity) {
                    if (this.tabletLandscape) {
                        // In tablet landscape the left panel's width is subtracted from the screen
                        // width, because the grid shares the row with that panel.
                        maxwidth = this.screenWidth - getHostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
                    }
                    else if (this.tabletPortrait){
                        maxwidth = this.screenWidth;
                    }
                    else {
                        maxwidth = this.screenWidth;
                    }
                }
                else {
                    maxwidth = (int)Utils.dpToPx(360);
                }
            }
            
            if (this.hostedByActivity) {
                if (this.tabletLandscape) {
                    Configuration config = getHostContext().getResources().getConfiguration();
                    
                    // Compensate for padding
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        // Item width is the width minus padding on both sides, split across the
                        // columns. For example, 1080px minus 2 × 36px (12dp at density 3) over 2
                        // columns gives 504.
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(80) - (int)Utils.dpToPx(80)) / this.columnCount);
                    }
                    else {
                        // Tablets narrower than 720dp use 50dp on each side. For example, 1280px
                        // at density 1 leaves 1180px, which over 3 columns gives 393.
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(50) - (int)Utils.dpToPx(50)) / this.columnCount);
                    }
                }
                else if (this.tabletPortrait) {
                    Configuration config = getHostContext().getResources().getConfiguration();
                    
                    // Compensate for padding
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(80) - (int)Utils.dpToPx(80)) / this.columnCount);
                    }
                    else {
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(50) - (int)Utils.dpToPx(50)) / this.columnCount);
                    }
                }
                else {
                    // Compensate for padding
                    
                    Configuration config = getHostContext().getResources().getConfiguration();
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 360) {
                        // Phones from 360dp use 12dp on each side. For example, 720px at density 2
                        // loses 24px per side, leaving 672px, which over 2 columns gives 336.
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(12) - (int)Utils.dpToPx(12)) / this.columnCount);
                    }
                    else {
                        this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(5) - (int)Utils.dpToPx(5)) / this.columnCount);
                    }
                }
            }
            else {
                // Compensate for padding
                this.itemWidth = (int) ((maxwidth - (int)Utils.dpToPx(8) - (int)Utils.dpToPx(8)) / this.columnCount);
            }
            
            int spacing = 0;
            // The local copy lets the multi-window and clamp steps below change the width before
            // it is written back to this.itemWidth.
            int itemWidth = this.itemWidth;
            int cols = this.columnCount;
            // Centres the block of columns. Only the left padding is changed; the other padding
            // values are kept.
            int hmargin = (maxwidth - (cols * itemWidth)) / 2;
            
            this.gridView.setPadding(hmargin, this.gridView.getPaddingTop(), this.gridView.getPaddingRight(), this.gridView.getPaddingBottom());
            // Each column is cols × itemWidth wide, pulled back by a negative spacing of (cols −
            // 1) × itemWidth, so columns repeat every itemWidth. With itemWidth 300 and 2 columns:
            // column 600, spacing −300, step 300, and on a 1080px width hmargin is 240.
            this.gridView.setHorizontalSpacing((((cols - 1) * itemWidth) + spacing) * -1);
            this.gridView.setColumnWidth(itemWidth * cols);
            
            // Dynamic resize the cards on a multi-window device
            if (this.multiWindow) {
                try {
                    // Convert w to dp;
                    View view = this.gridView;
                    
                    // Re-measures the width, since the window may be smaller than the screen.
                    while (view != null && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                        
                        if (view == null)
                            break;
                        
                        int w = view.getWidth();
                        
                        if (w > 0) {
                            maxwidth = w;
                            break;
                        }
                    }
                    
                    // maxwidth is now the first positive ancestor width, or the earlier value if
                    // none was found. Dividing by density turns it into dp.
                    int w = (int)(maxwidth / getHostContext().getResources().getDisplayMetrics().density);
                    
                    SbxLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + w);
                    
                    // Above 800dp the cards are 200dp and from 400dp they are 180dp. Below that
                    // the computed width is kept.
                    if (w >= 800)
                        itemWidth = (int)Utils.dpToPx(200);
                    else if (w >= 400)
                        itemWidth = (int)Utils.dpToPx(180);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                spacing = 0;
                cols = this.columnCount;
                hmargin = (maxwidth - (cols * itemWidth)) / 2;
                
                this.gridView.setPadding(hmargin, this.gridView.getPaddingTop(), this.gridView.getPaddingRight(), this.gridView.getPaddingBottom());
                this.gridView.setHorizontalSpacing((((cols - 1) * itemWidth) + spacing) * -1);
                this.gridView.setColumnWidth(itemWidth * cols);
                
                this.itemWidth = itemWidth;
            }
            
            // Check our derived itemWidth
            if (itemWidth < (int)Utils.dpToPx(138) || itemWidth > (int)Utils.dpToPx(188)) {
                // The card width is clamped to 138dp through 188dp, and then padding, spacing and
                // column width are recomputed. A 200dp multi-window card always ends up at 188dp.
                // For example, a 393px card at density 1 drops to 188, and on 1280px with 3
                // columns hmargin becomes 358.
                if (itemWidth < (int)Utils.dpToPx(138))
                    itemWidth = (int)Utils.dpToPx(138);
                else if (itemWidth > (int)Utils.dpToPx(188))
                    itemWidth = (int)Utils.dpToPx(188);
                
                spacing = 0;
                cols = this.columnCount;
                hmargin = (maxwidth - (cols * itemWidth)) / 2;
                
                this.gridView.setPadding(hmargin, this.gridView.getPaddingTop(), this.gridView.getPaddingRight(), this.gridView.getPaddingBottom());
                this.gridView.setHorizontalSpacing((((cols - 1) * itemWidth) + spacing) * -1);
                this.gridView.setColumnWidth(itemWidth * cols);
                
                this.itemWidth = itemWidth;
            }
            
            this.gridView.setOnItemClickListener(this);
            // itemCount is set before the adapter is built from this fragment.
            this.itemCount = OmniFocusCards2.getCount();
            this.gridAdapter = new SelectionCrystalVoiceVoiceFocusGridAdapter(this);
            this.gridView.setAdapter(this.gridAdapter);
        }
        
        if (this.listView != null) {
            // Set footer
            LayoutInflater li = (LayoutInflater) getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // The footer is inflated with the list as its parent but not attached to it, so its
            // layout params fit the list while addFooterView does the attaching.
            View footer = li.inflate(R.layout.selection_list_quotes, this.listView, false);
            
            if (footer != null) {
                TextView titleTextView = (TextView) footer.findViewById(R.id.quote_title);
                TextView descriptionTextView = (TextView) footer.findViewById(R.id.quote_description);
                
                if (titleTextView != null)
                    titleTextView.setText(getHostContext().getResources().getString(R.string.voice_focus));
                
                if (descriptionTextView != null)
                    descriptionTextView.setText(getHostContext().getResources().getString(R.string.voice_voicefocus_description));
                
                // Added before setAdapter, as older ListViews require. Passing false keeps the
                // footer from being selected.
                this.listView.addFooterView(footer, null, false);
            }
            
            this.listView.setOnItemClickListener(this);
            this.itemCount = OmniFocusCards2.getCount();
            this.listAdapter = new SelectionVerticalAdapter(this);
            this.listView.setAdapter(this.listAdapter);
        }
        
        // Set before the initial onItemClick. Since initialized is still false, that call neither
        // returns early on an equal position nor sends a selection event.
        this.selectedPosition = pos;
        
        // The grid scrolls only when pos is past the first row, which with 2 columns means model 2
        // onward. The target is a grid index, so with sectionStart 4, model 4 scrolls to cell 6.
        if (this.gridView != null) {
            // Select the items
            
            // Scroll into view
            if (pos > (this.columnCount - 1))
                this.gridView.setSelection(toGridPosition(pos));
            
            // Single choice mode is what makes the setItemChecked calls in onItemClick show a
            // single check.
            this.gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            
            // This call sets initialized to true, so the list call below returns early if it finds
            // the same position.
            onItemClick(this.gridView, null, toGridPosition(pos),0);
        }
        
        if (this.listView != null) {
            // Select the items
            
            // Scroll into view
            if (pos > 0)
                this.listView.setSelection(pos);
            
            this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            
            // With no grid, this is the first call, so initialized is still false and an
            // out-of-range pos falls back to item 0 instead of being rejected.
            onItemClick(this.listView, null, pos,0);
        }
        
        // Update the dimming
        updateDimming();
        
        // freshStart and restored describe only the setup pass, so they are reset once it ends.
        this.initialized=true;
        
        this.freshStart = false;
        this.restored = false;
    }
    
    @Override
    public void onAttach(Activity activity) {
        SbxLog.logVerbose(TAG, "[onAttach]");
        // super is called here in both modes, as in onDestroyView and onDetach, unlike the other
        // lifecycle overrides.
        super.onAttach(activity);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);
        // Only screenWidth and screenHeight are recomputed. The grid columns, padding and
        // itemWidth set in onActivityCreated stay as they are.
        updateOrientation();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        SbxLog.logVerbose(TAG, "[onContextItemSelected]");
        
        if (item != null) {
            int selectedId = item.getItemId();
            
            switch (selectedId) {
                default:
                    break;
            }
        }
        
        // Returns false for every item, so the context-menu event continues to any other handlers.
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SbxLog.logVerbose(TAG, "[onCreate]");
        
        if (this.hostedByActivity)
            super.onCreate(savedInstanceState);
        
        // Resetting this sends a recreated instance through the setup path of onItemClick again.
        this.initialized = false;
        this.multiWindow = false;
        
        // Multiwindow
        DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
        int width1 = metrics.widthPixels;
        int height1 = metrics.heightPixels;
        
        SbxLog.logDebug(TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
        
        // Since API 13!
        Configuration config = getHostContext().getResources().getConfiguration();
        // These two values serve only the multi-window comparison below.
        int width = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
        int height = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
        
        SbxLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
        
        // Multi-window is assumed only when the configuration reports exactly 480x640 dp and both
        // sizes derived from it are below the pixel metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.screenWidthDp == 480 && config.screenHeightDp == 640) {
            if (width < width1 && height < height1) {
                SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
                
                this.multiWindow = true;
            }
        }
        
        // Fills screenWidth and screenHeight before onActivityCreated falls back on them.
        updateOrientation();
        
        SbxLog.logDebug(TAG, "[onCreate] Window screensize " + this.screenWidth + "x" + this.screenHeight);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
        
        try {
            // This cast is what can throw the ClassCastException. A null menuInfo casts without
            // error.
            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
            // Returns for any non-null view. The warning is logged only when the view is null.
            if (v != null)
                return;
        }
        catch (ClassCastException ex) {
            // If the menu object can't be cast
            SbxLog.logError(TAG, "bad menuInfo", ex);
            return;
        }
        
        SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated here rather than by super, and the prepare step runs once right
        // away.
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.sbxeffectsmenu, menu);
        this.optionsMenu = menu;
        
        if (this.optionsMenu != null)
            onPrepareOptionsMenu(this.optionsMenu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SbxLog.logVerbose(TAG, "[onCreateView]");
        
        View fragmentView = null;
        
        if (this.hostedByActivity) {
            this.containerView = null;
            // In activity mode, onActivityCreated later finds the grid, list and overlay inside
            // this view through getView().
            fragmentView = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
        }
        else {
            // Kept so that onActivityCreated can find the views when no activity owns them.
            this.containerView = container;
            fragmentView = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
        }
        
        return fragmentView;
    }
    
    @Override
    public void onDestroy() {
        // Remove pending events
        if (this.handler != null) {
            // Drops message codes 0 to 3, which include the repeating refresh (1), so no callback
            // reaches a torn-down fragment.
            for (int i = 0; i < 4; i++) {
                this.handler.removeMessages(i);
            }
        }
        
        // Detaches the adapters, which were built from this fragment.
        if (this.gridView != null)
            this.gridView.setAdapter(null);
        this.gridAdapter = null;
        
        if (this.listView != null)
            this.listView.setAdapter(null);
        
        this.listAdapter = null;
        
        this.containerView = null;
        // From here on, getHostContext returns null in non-activity mode.
        this.hostContext = null;
        
        SbxLog.logVerbose(TAG, "[onDestroy]");
        
        // super.onDestroy runs last, after the handler messages and both adapters have been
        // released.
        if (this.hostedByActivity)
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

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The model index that was current before this call, and the value kept when no list or
        // grid matches.
        int position2 = this.selectedPosition;
        
        if (this.gridView != null && adapterView == this.gridView) {
            // In the grid, positions are compared as grid indexes, so the stored model index is
            // converted first.
            int pos = toGridPosition(this.selectedPosition);
            
            // Tapping the checked item again does nothing once setup is done.
            if (position == pos && this.initialized)
                return;
            else if ((DeviceManager.isAnimating()) && view != null) {
                // Reselect the last item
                this.gridView.setItemChecked(pos, true);
                
                // Animate bottom bar
                DeviceManager.animateBottomBar(getHostContext());
                
                return;
            }
            
            // count is the adapter's cell count, section cells included. If getAdapter fails,
            // count stays 0 and every position is treated as out of range.
            int count = 0;
            
            try {
                count = this.gridView.getAdapter().getCount();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // After setup, an out-of-range index restores the old check. During setup it falls
            // back to item 0.
            if (position < 0 || position >= count) {
                if (this.initialized) {
                    this.gridView.setItemChecked(pos, true);
                    return;
                }
                else
                    position = 0;
            }
            
            // The two section cells can't be selected
            if ((position >= this.sectionStart) && position <= (this.sectionStart + 1)) {
                if (this.initialized) {
                    this.gridView.setItemChecked(pos, true);
                    return;
                }
                else
                    position = 0;
            }
            
            // position is now a valid grid index outside the section cells. For example, with
            // sectionStart 4, grid 7 gives model 5. A low grid index at or above
            // OmniFocusCards2.getCount() returns the current selection instead.
            position2 = toModelPosition(position);
            this.selectedPosition = position2;
            
            // The check is placed on the grid index converted back from selectedPosition, so it
            // follows the stored model index.
            this.gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
        }
        else if (this.listView != null && adapterView == this.listView) {
            // The list has no section cells, so its positions are used directly as model indexes.
            int pos = this.selectedPosition;
            
            if (position == pos && this.initialized)
                return;
            else if ((DeviceManager.isAnimating()) && view != null) {
                // Reselect the last item
                this.listView.setItemChecked(pos, true);
                
                // Animate bottom bar
                DeviceManager.animateBottomBar(getHostContext());
                
                return;
            }
            
            int count = 0;
            
            try {
                count = this.listView.getAdapter().getCount();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            if (position < 0 || position >= count) {
                if (this.initialized) {
                    this.listView.setItemChecked(pos, true);
                    return;
                }
                else
                    position = 0;
            }
            
            this.selectedPosition = position;
            this.listView.setItemChecked(this.selectedPosition, true);
        }
        
        // Nothing is sent during the first call from onActivityCreated. Later calls store the
        // card, apply it only when id >= 0, and then set the preset.
        if (this.initialized) {
            // Send Selection Event
            try {
                // values and labels are both indexed by the same model index, so both lists must
                // follow the card order.
                String name = OmniFocusCards2.values.get(this.selectedPosition);
                
                // setSelected stores the choice every time. applySelected is skipped for id -1,
                // which syncSelection passes when the change came from outside.
                OmniFocusCards2.setSelected(getHostContext(), name);
                
                if (id >= 0) {
                    OmniFocusCards2.applySelected(getHostContext(), name);
                }
                
                // Set preset
                try {
                    String presetName = OmniFocusCards2.labels.get(this.selectedPosition); // Selected presetName
                    
                    // Without an activity, hostContext must be a Service, or the cast fails. The
                    // nested catch keeps a preset failure from skipping the parent notification
                    // below.
                    if (this.hostedByActivity)
                        AnalyticsUtils.trackVoiceFocus((SbxApplication) getActivity().getApplication(), presetName);
                    else
                        AnalyticsUtils.trackVoiceFocus((SbxApplication) ((Service)this.hostContext).getApplication(), presetName);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            } // End TRY
            catch (Exception ex) {
                ex.printStackTrace();
            } // End CATCH
            
            try {
                // Update if parent is different
                if (this.callbackFragment != null) {
                    // Each parent type has its own callback method. A parent of any other type
                    // gets no notification.
                    if (this.callbackFragment instanceof MainSpeakerFragment)
                        ((MainSpeakerFragment)this.callbackFragment).onChildAttached(this);
                    else if (this.callbackFragment instanceof MainCrystalVoiceFragment)
                        ((MainCrystalVoiceFragment)this.callbackFragment).onChildFragmentAdded(this);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // Set on every path that reaches here, which ends the setup phase.
        this.initialized=true;
    }
    
    // Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        switch (itemId) {
            default:
                break;
        }
        
        // No item is handled here, so every selection goes to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        SbxLog.logVerbose(TAG, "[onPause]");
        
        if (this.hostedByActivity)
            super.onPause();
        
        // Unregister event receiver
        if (this.receiverRegistered) {
            // The flag pairs each unregister with an earlier register on the same host context.
            // Unregistering a receiver that was never registered throws.
            getHostContext().unregisterReceiver(this.refreshReceiver);
            this.receiverRegistered=false;
        }
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
        SbxLog.logVerbose(TAG, "[onResume]");
        
        if (this.hostedByActivity)
            super.onResume();
        
        // Register the event receiver
        if (!this.receiverRegistered) {
            // Receiver
            Context ctx = getHostContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
            // Registered on the host context, and onPause must unregister from the same one. In
            // non-activity mode that context is hostContext, so setHost must have run.
            ctx.registerReceiver(this.refreshReceiver, filter);
            this.receiverRegistered = true;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", this.selectedPosition);
        
        if (this.gridView != null) {
            // top is the first visible index and itemtop the pixel top of the first child.
            outState.putInt("top", this.gridView.getFirstVisiblePosition());
            
            View view = this.gridView.getChildAt(0);
            
            if (view != null)
                outState.putInt("itemtop", view.getTop());
        }
        
        if (this.listView != null) {
            // If both views exist, the list values replace the grid's. itemtop is written only
            // when a first child exists.
            outState.putInt("top", this.listView.getFirstVisiblePosition());
            
            View view = this.listView.getChildAt(0);
            
            if (view != null)
                outState.putInt("itemtop", view.getTop());
        }
        
        SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        SbxLog.logVerbose(TAG, "[onStart]");
        
        if (this.hostedByActivity)
            super.onStart();
    }
    
    @Override
    public void onStop() {
        SbxLog.logVerbose(TAG, "[onStop]");
        
        // onStop and onDestroy clear the same message codes, so any refresh needed after a restart
        // must be queued again.
        if (this.hostedByActivity)
            super.onStop();
        
        // Remove pending events
        if (this.handler != null) {
            // Stops pending refresh messages, including the repeating refresh loop.
            for (int i = 0; i < 4; i++) {
                this.handler.removeMessages(i);
            }
        }
    }
    
    /**
     * Both objects hold this fragment and are created with it. The handler binds to the Looper of
     * the thread that constructs the fragment.
     */
    private BroadcastReceiver refreshReceiver = new SelectionCrystalVoiceVoiceFocusRefreshReceiver(this);
    
    /**
     * Public and final, so other classes can post to it. It is never replaced during the
     * fragment's life.
     */
    public final Handler handler = new SelectionCrystalVoiceVoiceFocusRefreshHandler(this);
}
