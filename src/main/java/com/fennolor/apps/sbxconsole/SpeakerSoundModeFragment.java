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
 * Shows the sound presets as a grid or a list and saves or applies the one the user picks. It can
 * be hosted by an activity, or run with a fallback context when useActivity is false. In that mode
 * the base-class lifecycle calls are skipped and the views are looked up in the container passed
 * to onCreateView. In the grid, two |ADD| cells sit at adapter positions sectionStart and
 * sectionStart+1, so grid positions and preset indexes differ from that point on.
 */
public class SpeakerSoundModeFragment extends Fragment implements AdapterView.OnItemClickListener {
    /** The number of grid columns. */
    private int columnCount = 2;
    /** The grid item width in pixels. */
    int itemWidth = 158;
    /** The first sound user added section offset. */
    int sectionStart = 4;
    /** Flag for tablet layout. */
    private boolean isLandscapeTablet = false;
    /** Flag for tablet layout. */
    private boolean isPortraitTablet = false;
    /** Flag for phone layout. */
    private boolean isPhoneLayout = true;
    /** Flag for object's context, false:CONTEXT-service */
    boolean useActivity = true;
    /** Context used when not attached to an activity. */
    public Context fallbackContext = null;

    /** Window dimensions in pixels. */
    public int windowWidth, windowHeight;
    /** Last known orientation. */
    private int orientation = -1;

    /** The container. */
    private View container = null;
    /** The options menu (parent). */
    private Menu optionsMenu = null;
    
    /** The view shown when the selection is disabled. */
    private View offView = null;
    
	/** The grid. */
	GridView gridView = null;
	/** The list. */
	private ListView listView = null;
	/** The user mood grid adapter. */
	private SoundModeGridAdapter gridAdapter = null;
    /** The user mood list adapter. */
    private SoundModeListAdapter listAdapter = null;
    
    /** Flag for valid ui. */
    private boolean selectionReady = false;
    /** Flag for visible panel. */
    private boolean hasVisiblePanel = true;

    /** List data: item counter */
    int lastItemCount = 0;
    /** List data: version */
    int dataVersion = 0;

    /** Selected item index. */
    int selectedPosition = 0;
    /** Flag for full-opacity selection (power on or no power state available). */
    private boolean dimmed = true;

    /** Guard for listener register. */
    private boolean receiverRegistered = false;
 
    /** Reference to parent fragment. */
    private Fragment parentFragment = null;

    /** Flag for multi-window tablet. */
    private boolean multiWindow = false;
    
    /** Flag for ui state (first-time creation). */
    private boolean pendingRestore = true;
    /** Flag for ui state (restored). */
    private boolean restored = false;
    

    //=============================== RUNNABLE ===============================
    
    /** Flag for refresh scheduling. */
    boolean refreshScheduled = false;


    /**
     * Refreshes the selection on refresh view broadcasts.
     */
    private BroadcastReceiver refreshReceiver = new SpeakerSoundModeRefreshReceiver(this);

    /**
     * Created along with the fragment, so it runs on the looper of the thread that constructs the
     * fragment.
     */
    public final Handler handler = new SpeakerSoundModeRefreshHandler(this);


    //=================================================================================
    // MISC
    //=================================================================================

    /**
     * Translates a preset index into the grid adapter's position.
     * @param position
     * @return the position in the grid adapter
     */
    private int toAdapterPosition(int position) {
        // Grid only: presets at or after sectionStart move down two adapter slots, past the two
        // |ADD| cells. With sectionStart 4, preset 3 stays 3 and preset 4 becomes 6. List
        // positions are never shifted.
        if (gridView != null && position >= sectionStart) {
            position = position + 2; // add 2, one for each |ADD| button
        }
        return position;
    }

    /**
     * Returns the index in the adapter's item list.
     * @param position
     * @return int
     */
    final int fromAdapterPosition(int position) {
        // Inverse of toAdapterPosition for the grid. With sectionStart 4, adapter 6 gives preset
        // 4. Adapter 4 or 5 (the |ADD| cells), a negative position, or a position at or past the
        // preset count before the section all give back selectedPosition. The result is then
        // always a preset index or the current selection. List positions pass through unchanged.
        if (gridView != null) {
            if (position >= sectionStart + 2) { // adjust for user's mood section index
                position = position - 2; // subtract 2, 1 for each |ADD| button
            } else if (position >= sectionStart && position <= sectionStart + 1) {
                position = selectedPosition; // do not allow |ADD| buttons to be checked!
            } else if (position < 0 || position >= PresetCatalog.getPresetCount()) {
                position = selectedPosition;
            }
        }
        return position;
    }



    /**
     * Updates the screen dimension.
     */
    private void updateOrientation() {
        final Configuration config = resolveContext().getResources().getConfiguration();
        // An unchanged orientation is only logged. The dimensions are still recomputed below.
        if (orientation == config.orientation) {
            SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[updateOrientation] unchanged.");
        }

        final DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            windowWidth = w;
            windowHeight = h;
        } else {
            SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            windowWidth = w;
            windowHeight = h;
        }

        // On API 13 and later the configuration's dp size is converted back to pixels, rounded by
        // adding 0.5. For example, 360 dp at density 3.0 gives 1080 px. This replaces the raw
        // display metrics above.
        if (Build.VERSION.SDK_INT >= 13 &&
            config.screenWidthDp > 0 && config.screenHeightDp > 0) { // API 13+
            int wDp = config.screenWidthDp;
            int hDp = config.screenHeightDp;
            w = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wDp, metrics) + 0.5f);
            h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hDp, metrics) + 0.5f);
            windowWidth = w;
            windowHeight = h;
            SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[updateOrientation] sw" + config.smallestScreenWidthDp +
                " " + wDp + "x" + hDp);
        }
    }
    
    /**
     * Returns the next larger index for items in the grid that is a multiple of the column count.
     * @param start
     * @return the start index for the user's mood section, plus one
     */
    final int alignToColumns(final int start) {
        // Rounds start up to the next multiple of columnCount, stores it as sectionStart and
        // returns one more. With 3 columns, start 4 gives sectionStart 6 and returns 7. With 2
        // columns, start 4 stays 4 and returns 5. columnCount is always 2 or 3 here, so the modulo
        // never divides by zero.
        if (start % columnCount == 0) {
            sectionStart = start;
        } else {
            // Adds the cells missing from the last row. With 3 columns and start 4: 3 - 1 + 4 = 6.
            sectionStart = columnCount - (start % columnCount) + start;
        }
        return sectionStart + 1;
    }

    /**
     * Dims the selection if power is off.
     */
    final void updateDimming() {
        // Here "dimmed" true means the selection is shown at full opacity. A power-off state
        // counts only while the speaker is connected. Views are touched only when the value flips,
        // and the initial true matches views at their default alpha.
        final boolean prev = dimmed;
        if (DeviceControl.isConnected()) {
            dimmed = ConsoleState.sbxEnabled;
        } else {
            dimmed = true;
        }
        if (dimmed != prev) {
            if (dimmed) {
                if (gridView != null)
                    gridView.setAlpha(1f);
                if (listView != null)
                    listView.setAlpha(1f);
                if (offView != null)
                    offView.setVisibility(View.GONE);
            } else {
                if (gridView != null)
                    gridView.setAlpha(0.1f);
                if (listView != null)
                    listView.setAlpha(0.1f);
                if (offView != null)
                    offView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update lists.
     */
    final void refreshAdapters() {
        // All of the work below runs only when the stored preset differs from selectedPosition
        // or the preset count has changed. Otherwise the adapters are neither rebuilt nor re-checked.
        final int selection = PresetCatalog.findPresetIndex(resolveContext(), 0); // latch!
        if (selection != selectedPosition || PresetCatalog.getPresetCount() != lastItemCount) { // force update!

        if (gridView != null) {
            int index = 0;
            int pos = 0;
            
            // check if items changed
            final int itemCount = lastItemCount;
            final int newItemCount = PresetCatalog.getPresetCount();
            if (newItemCount != itemCount) {
                // lastItemCount is updated before the adapter is notified, so a refresh triggered
                // during the notify sees no change. dataVersion goes up once per detected count
                // change.
                lastItemCount = newItemCount; // prevent recursive update!
                dataVersion++;

                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();

                } else {
                    // No adapter exists yet, so build one and scroll back to the first visible row
                    // it had.
                    index = gridView.getFirstVisiblePosition();
                    View v = gridView.getChildAt(0);
                    pos = (v == null) ? 0 : v.getTop();
                    gridAdapter = new SoundModeGridAdapter(this);
                    gridView.setAdapter(gridAdapter);
                    gridView.setSelection(index);
                }

            }
        }
        if (listView != null) {
            int index = 0;
            int pos = 0;
            
            // check if items changed
            final int itemCount = lastItemCount;
            final int newItemCount = PresetCatalog.getPresetCount();
            if (newItemCount != itemCount) {
                lastItemCount = newItemCount; // prevent recursive update!
                dataVersion++;

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();

                } else {
                    // The list also restores the first row's pixel offset, so the scroll position
                    // does not jump.
                    index = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    pos = (v == null) ? 0 : v.getTop();
                    listAdapter = new SoundModeListAdapter(this);
                    listView.setAdapter(listAdapter);
                    listView.setSelectionFromTop(index, pos);
                }

            }
        }
        
        //================================================
        if (gridView != null) {
            // An id of -1L tells onItemClick that this is a refresh. The preset key is saved, but
            // applyPreset is not called. The grid needs the shifted adapter position, while the
            // list takes the preset index as it is.
            onItemClick(gridView, null, toAdapterPosition(selection), -1L);
        }
        if (listView != null) {
            onItemClick(listView, null, selection, -1L);
        }
        //================================================
        
        }
    }

    //=================================================================================
    // FRAGMENT
    //=================================================================================

    /**
     * Sets the parent fragment reference.
     * @param objref
     */
    public void setParentFragment(Fragment objref) {
        parentFragment = objref;
    }
    
    /**
     * Flags the context for this fragment.  Call before activity is created.
     * @param flag
     * @param context
     */
    public void setUseActivity(boolean flag, Context context) {
        // Must be called before onCreate, which already calls resolveContext. With flag false the
        // given context is kept until onDestroy and used for resources, receivers and analytics.
        useActivity = flag;
        if (useActivity) {
            fallbackContext = null;
        } else {
            fallbackContext = context; // keep a reference
        }
    }

    
    /**
     * Called immediately after {@link #onViewCreated(View, Bundle)} has returned, but before any saved state has been restored in to the view.
     * 
     * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated. It can be used to do final initialization once these pieces are in place, such as retrieving views or restoring state. This is called after {@link #onCreateView} and before {@link #onViewStateRestored(Bundle)}.
     * 
     * @param savedInstanceSate If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceSate) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onActivityCreated]");
        // The base-class lifecycle call is made only when an activity hosts this fragment.
        if (useActivity) {
            super.onActivityCreated(savedInstanceSate);
        }

        DeviceControl.init(resolveContext());
        DeviceManager.loadAllCards(resolveContext());

        // tablet layout check
        if (useActivity) {
            // A smallest width of 600 dp or more counts as a tablet. Below API 13 the layout flags
            // keep their current values.
            if (Build.VERSION.SDK_INT >= 13) {
                isLandscapeTablet = false;
                isPortraitTablet = false;
                isPhoneLayout = false;
                Configuration configuration = resolveContext().getResources().getConfiguration();
                if (configuration.smallestScreenWidthDp >= 600) {
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        isPortraitTablet = true;
                    } else {
                        isLandscapeTablet = true;
                    }
                } else {
                    isPhoneLayout = true;
                }
            }
            View v1 = getActivity().findViewById(R.id.selection_fragment1);
            View v2 = getActivity().findViewById(R.id.selection_fragment2);
            // True when either selection panel of the host activity is visible.
            hasVisiblePanel = ((v1 != null &&
                    v1.getVisibility() == View.VISIBLE) ||
                    (v2 != null && v2.getVisibility() == View.VISIBLE));
        } else {
            isLandscapeTablet = false;
            isPortraitTablet = false;
            isPhoneLayout = true;
            hasVisiblePanel = false;
        }

        // restore our state
        int index = 0;
        int top = 0;
        int pos = 0;
        // A saved state restores the last selection. A first creation highlights the stored preset
        // instead.
        if (savedInstanceSate != null) {
            pendingRestore = false;
            restored = true;
            index = savedInstanceSate.getInt("position", 0);
            top = savedInstanceSate.getInt("top", 0);
            pos = savedInstanceSate.getInt("itemtop", 0);
        } else {
            pendingRestore = true;
            restored = false;
            index = PresetCatalog.findPresetIndex(resolveContext(), 0); // initial highlight
        }

        // find the views
        if (useActivity) {
            // In fallback mode the views are searched inside the container from onCreateView. The
            // inflated view is not attached there (attachToRoot is false), so the host must add it
            // to that container before this point.
            gridView = (GridView) getView().findViewById(R.id.selectiongrid);
            listView = (ListView) getView().findViewById(R.id.selectionlist);
            offView = (View) getView().findViewById(R.id.selection_off);
        } else {
            gridView = (GridView) container.findViewById(R.id.selectiongrid);
            listView = (ListView) container.findViewById(R.id.selectionlist);
            offView = (View) container.findViewById(R.id.selection_off);
        }
        if (gridView != null) {
            gridView.setFadingEdgeLength(0);
        }
        if (listView != null) {
            listView.setFadingEdgeLength(0);
        }
        
        // use this to calculate visible width for grid
        if (Utils.displayMetrics == null) {
            // Cached once, shared through Utils.
            Utils.displayMetrics = resolveContext().getResources().getDisplayMetrics();
        }
        
        // set number of columns for grid
        if (gridView != null) {
            // Tablets use 3 columns and phones 2. alignToColumns and the width maths depend on
            // this value.
            if (isLandscapeTablet) {
                columnCount = 3;
            } else if (isPortraitTablet) {
                columnCount = 3;
            } else {
                columnCount = 2;
            }
            gridView.setNumColumns(columnCount);

            // find a valid width from the grid or its parents
            int w = gridView.getWidth(); // get grid width
            // The grid usually has no width before its first layout. Walk up the parents to the
            // first one with a positive width.
            if (w <= 0) {
                try {
                    View vg = (View) gridView;
                    while (vg != null && vg.getParent() instanceof View) {
                        vg = (View) vg.getParent(); // get view parent
                        if (vg == null)
                            break;
                        int wid = vg.getWidth(); // measure parents for valid width
                        if (wid > 0) {
                            w = wid;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Estimate used when no view has a width yet. On a landscape tablet the left panel's
            // width is subtracted. Without an activity, 360 dp is used.
            if (w <= 0) {
                if (useActivity) {
                    if (isLandscapeTablet) {
                        w = windowWidth - resolveContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
                    } else if (isPortraitTablet) {
                        w = windowWidth;
                    } else {
                        w = windowWidth;
                    }
                } else {
                    w = (int) Utils.dpToPx(360);
                }
            }

            // itemWidth is the usable width minus a margin on each side, divided by columnCount.
            // Example on a phone at density 3.0 with sw >= 360: (1080 - 36 - 36) / 2 = 504 px.
            if (useActivity) {
                if (isLandscapeTablet) {
                    // set column width
                    Configuration configuration = resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && configuration.smallestScreenWidthDp >= 720) {
                        itemWidth = (w - ((int) Utils.dpToPx(80)) - ((int) Utils.dpToPx(80))) / columnCount;
                    } else {
                        itemWidth = (w - ((int) Utils.dpToPx(50)) - ((int) Utils.dpToPx(50))) / columnCount;
                    }
                } else if (isPortraitTablet) {
                    // set column width
                    Configuration configuration = resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && configuration.smallestScreenWidthDp >= 720) {
                        itemWidth = (w - ((int) Utils.dpToPx(80)) - ((int) Utils.dpToPx(80))) / columnCount;
                    } else {
                        itemWidth = (w - ((int) Utils.dpToPx(50)) - ((int) Utils.dpToPx(50))) / columnCount;
                    }
                } else {
                    // set column width
                    Configuration configuration = resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && configuration.smallestScreenWidthDp >= 360) {
                        itemWidth = (w - ((int) Utils.dpToPx(12)) - ((int) Utils.dpToPx(12))) / columnCount;
                    } else {
                        itemWidth = (w - ((int) Utils.dpToPx(5)) - ((int) Utils.dpToPx(5))) / columnCount;
                    }
                }
            } else {
                itemWidth = (w - ((int) Utils.dpToPx(8)) - ((int) Utils.dpToPx(8))) / columnCount;
            }
            
            // The left padding centres the columns. With the example above it is (1080 - 504 * 2)
            // / 2 = 36. With 2 columns the spacing becomes -504 and the column width 1008. These
            // three calls are repeated whenever itemWidth changes below.
            int wOffset = (w - itemWidth * columnCount) / 2;
            gridView.setPadding(wOffset, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
            gridView.setHorizontalSpacing((0 + (columnCount - 1) * itemWidth) * -1);
            gridView.setColumnWidth(itemWidth * columnCount); // force columnCount

            // adjust item width for multi-window mode
            if (multiWindow) {
                // The parent walk starts at the grid's parent. The width found is converted to dp:
                // 800 dp or more gives 200 dp items, 400 dp or more gives 180 dp, and anything
                // smaller keeps the earlier width.
                try {
                    View v = (View) gridView;
                    while (v != null && v.getParent() instanceof View) {
                        v = (View) v.getParent(); // get view parent
                        if (v == null)
                            break;
                        int w2 = v.getWidth(); // measure parents for valid width
                        if (w2 > 0) {
                            w = w2;
                            break;
                        }
                    }
                    // convert to dip
                    final float scale = resolveContext().getResources().getDisplayMetrics().density;
                    int width = (int) (w / scale);
                    SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[onActivityCreated] MULTIWINDOW_APP w " + width);
                    if (width >= 800) {
                        itemWidth = (int) Utils.dpToPx(200); 
                    } else if (width >= 400) {
                        itemWidth = (int) Utils.dpToPx(180);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                wOffset = (w - itemWidth * columnCount) / 2;
                gridView.setPadding(wOffset, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing((0 + (columnCount - 1) * itemWidth) * -1);
                gridView.setColumnWidth(itemWidth * columnCount); // force columnCount
            }

            // adjust width to be within min/max
            if (itemWidth < ((int) Utils.dpToPx(138)) || itemWidth > ((int) Utils.dpToPx(188))) {
                // Items are kept between 138 and 188 dp, which is 414 to 564 px at density 3.0.
                // This also caps a 200 dp multi-window item at 188 dp, and the padding is then
                // recomputed for the new width.
                itemWidth = Math.min(Math.max(itemWidth, ((int) Utils.dpToPx(138))), ((int) Utils.dpToPx(188)));
                
                wOffset = (w - itemWidth * columnCount) / 2;
                gridView.setPadding(wOffset, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing((0 + (columnCount - 1) * itemWidth) * -1);
                gridView.setColumnWidth(itemWidth * columnCount); // force columnCount
            }

            // we will handle clicks on the grid
            gridView.setOnItemClickListener(this);

            // create adapter
            lastItemCount = PresetCatalog.getPresetCount();
            // lastItemCount is set before the adapter exists, so the first refresh does not treat
            // the initial data as a count change.
            gridAdapter = new SoundModeGridAdapter(this);
            gridView.setAdapter(gridAdapter);
            
            // long-click, drag and touch handling (API 11+)
            if (Build.VERSION.SDK_INT >= 11) {
                // View.setOnDragListener exists only from API 11.
                gridView.setOnItemLongClickListener(new SoundModeLongClickListener(this));
                gridView.setOnDragListener(new SoundModeDragListener(this));
                gridView.setLongClickable(false);
                gridView.setOnTouchListener(new SoundModeTouchListener(this));
            }
        }
        
        if (listView != null) {
            LayoutInflater inflater = (LayoutInflater) resolveContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            // The footer is added before setAdapter and is not selectable, so a click on it never
            // becomes a selection.
            View view = inflater.inflate(R.layout.selection_list_quotes, listView, false);
            if (view != null) {
                TextView title = (TextView) view.findViewById(R.id.quote_title);
                TextView text = (TextView) view.findViewById(R.id.quote_description);
                if (title != null) {
                    title.setText(resolveContext().getResources().getString(R.string.sound_mode));
                }
                if (text != null) {
                    text.setText(resolveContext().getResources().getString(R.string.speaker_soundmood_description));
                }
                listView.addFooterView(view, null, false);
            }
            // we will handle clicks on the list
            listView.setOnItemClickListener(this);
            
            // create adapter
            lastItemCount = PresetCatalog.getPresetCount();
            listAdapter = new SoundModeListAdapter(this);
            listView.setAdapter(listAdapter);
        }

        // restore scroll position
        selectedPosition = index;
        // selectedPosition is set before the highlight call. While selectionReady is false,
        // onItemClick does not skip the same item and applies no preset.
        if (gridView != null) {
            // The grid scrolls only when the item lies beyond the first row. The list scrolls for
            // any index past 0.
            if (index > columnCount - 1) {
                gridView.setSelection(toAdapterPosition(index));
            }

            // highlight last item selected
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            onItemClick(gridView, null, toAdapterPosition(index), 0L);
        }
        if (listView != null) {
            if (index > 0) {
                listView.setSelection(index);
            }

            // highlight last item selected
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            onItemClick(listView, null, index, 0L);
        }

        // update power state
        updateDimming();
        
        // Setup is done: later clicks are applied as user selections.
        selectionReady = true;
        pendingRestore = false;
        restored = false;
    }

    /**
     * Called when the fragment has been attached to its activity.
     * 
     * @param activity The activity this fragment is currently associated with.
     */
    @Override
    public void onAttach(final Activity activity) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onAttach]");
        super.onAttach(activity);
    }

    /**
     * Notifies the fragment that its hosting activity's {@link Activity#onConfigurationChanged(Configuration)} method has been invoked. The Fragment will first receive this callback, and then the {@link Activity#onConfigurationChanged(Configuration)} method of its hosting Activity will be called.
     * 
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged(newConfig);

        // store new screen dimensions
        updateOrientation();
    }

    
    /**
     * Called when an item in a context menu is selected.
     * 
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onContextItemSelected]");
        if (item != null) {
            item.getItemId();
        }
        return false;
    }

    /**
     * Called to do initial creation of the fragment.
     * 
     * This is called after {@link #onAttach(Activity)} and before {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}. 
     * @param savedInstanceSate
     */
    @Override
    public void onCreate(final Bundle savedInstanceSate) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreate]");
        if (useActivity) {
            super.onCreate(savedInstanceSate);
        }

        selectionReady = false;

        // get window width & height
        multiWindow = false;
        DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels; // use android metrics
        int heightPixels = metrics.heightPixels;
        SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);

        // multi-window detection
        Configuration config = resolveContext().getResources().getConfiguration();
        int width = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, resolveContext().getResources().getDisplayMetrics());
        int height = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, resolveContext().getResources().getDisplayMetrics());
        SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);

        // multi-window detection 480x640
        if (Build.VERSION.SDK_INT >= 13) {
            // The app is flagged as multi-window only when the configuration reports exactly
            // 480x640 dp and both converted values are below the metrics' pixel sizes.
            if (config.screenWidthDp == 480 && config.screenHeightDp == 640 && 
                (width < widthPixels && height < heightPixels)) {
                SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreate] ### MULTIWINDOW_APP ###");
                multiWindow = true;
            }
        }
        
        // call to set screen dimensions
        updateOrientation();
        SbxLog.logDebug("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
    }

    /**
     * Called right before the context menu is shown, every time it is shown.
     * 
     * @param view The view that is about to be shown with the context menu.
     * @param menu The Menu of items that will be included in the context menu.
     * @param menuInfo The info about the context menu.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreateContextMenu]");
        try {
            final AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (view == null) {
                SbxLog.logWarning("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreateContextMenu] invalid item.");
                return;
            }
        } catch (ClassCastException e) {
            SbxLog.logError("SbxConsole.SelectionSpeakerSoundModeFragment", "bad menuInfo", e);
            return;
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You should place your menu items in to menu.
     * 
     * This is only called once, the first time the options menu is displayed. To update the menu every time it is displayed, see onPrepareOptionsMenu(Menu).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
        inflater.inflate(R.menu.sbxeffectsmenu, menu);
        optionsMenu = menu; // keep a reference for later update

        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu); // update menu now!
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. 
     * 
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * 
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param bundle If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return View Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onCreateView]");
        View v = null;

        // inflate view
        if (useActivity) {
            // The container is kept only in fallback mode, where it replaces getView() for the
            // view lookup.
            this.container = null;
            v = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
        } else { // CONTEXT-service
            this.container = container;
            v = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
        }
        return v;
    }

    /**
     * This is called when the fragment is no longer in use.
     * 
     * This is called after onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        // Pending messages are dropped so the handler cannot call refreshAdapters after the
        // adapters are released below. SpeakerSoundModeRefreshHandler only acts on code 1.
        if (handler != null) {
            for (int i = 0; i < 4; i++) {
                handler.removeMessages(i);
            }
        }

        // release resources
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        gridAdapter = null;
        if (listView != null) {
            listView.setAdapter(null);
        }
        listAdapter = null;
        container = null;

        // remove context reference
        fallbackContext = null;

        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onDestroy]");
        if (useActivity) {
            super.onDestroy();
        }
    }

    /**
     * Called when the view previously created by onCreateView has been detached from the fragment.
     */
    @Override
    public void onDestroyView() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onDestroyView]");
        super.onDestroyView();
    }

    /**
     * Detaches from the fragment from its activity.
     * 
     * Called when the fragment is no longer attached to its activity. This is called after onDestroy().
     */
    @Override
    public void onDetach() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onDetach]");
        super.onDetach();
    }

    /**
     * Called when an item is clicked. The user has selected an item.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
        // Rules for programmatic calls, where view is null. The animation guard never fires.
        // During setup (selectionReady false), the same item is not skipped and invalid positions
        // fall back to 0. After the first call, selectionReady is true, and clicks on the current
        // item are ignored from then on.
        int oldPosition = selectedPosition;

        // change highlighted item
        if (gridView != null && parent == gridView) {
            // don't respond to clicks on the same item
            if (position == toAdapterPosition(selectedPosition) && selectionReady) {
                return;
            }

            // stop if animating
            if (DeviceManager.isAnimating() && view != null) {
                // A real click during a DeviceManager animation is refused. The old item is
                // re-checked so the highlight does not move.
                gridView.setItemChecked(toAdapterPosition(selectedPosition), true); // re-select old item
                
                // animate bottombar
                DeviceManager.animateBottomBar(resolveContext());
                return; // cancel highlight change!
            }

            // check range of values
            int count = 0;
            try {
                // For the grid this count includes the two |ADD| cells. If the lookup fails, count
                // stays 0 and every position is treated as out of range.
                count = ((AdapterView<?>) parent).getAdapter().getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (position < 0 || position >= count) {
                if (selectionReady) {
                    gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
                    return;
                }
                position = 0; // initial setup nothing selected yet
            }
            // don't allow headers to be selected!
            if (position >= sectionStart && position <= sectionStart + 1) {
                // The |ADD| cells are never checked. Once ready, the old selection is restored.
                // During setup, the selection falls back to preset 0.
                if (selectionReady) {
                    gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
                    return;
                }
                position = 0; // initial setup nothing selected yet
            }
            // set new selected position
            selectedPosition = fromAdapterPosition(position);

            // The selection is stored as a preset index but checked in the grid by its adapter
            // position.
            gridView.setItemChecked(toAdapterPosition(selectedPosition), true); // check/adjust adapter index for selection

        } else if (listView != null && parent == listView) {
            // don't respond to clicks on the same item
            if (position == selectedPosition && selectionReady) {
                return;
            }

            // stop if animating
            if (DeviceManager.isAnimating() && view != null) {
                listView.setItemChecked(selectedPosition, true); // re-select old item
                
                // animate bottombar
                DeviceManager.animateBottomBar(resolveContext());
                return; // cancel highlight change!
            }

            // check range of values
            int count = 0;
            try {
                count = ((AdapterView<?>) parent).getAdapter().getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (position < 0 || position >= count) {
                if (selectionReady) {
                    listView.setItemChecked(selectedPosition, true);
                    return;
                }
                position = 0; // initial setup nothing selected yet
            }

            // set new selected position
            selectedPosition = position;
            
            listView.setItemChecked(selectedPosition, true); // check/adjust adapter index for selection
        }

        // APPLY PRESET
        if (selectionReady) {
            // selectedPosition indexes PresetCatalog.keyList and displayNameList. Any exception
            // from the lookup, save or apply is printed and the preset is left unchanged. The UI
            // update below still runs.
            try {
                // APPLY PRESET
                String key = PresetCatalog.keyList.get(selectedPosition);
                PresetCatalog.saveSelectedPreset(resolveContext(), key);
                // Click listeners receive the row id, and onActivityCreated passes 0L, so both may
                // apply. refreshAdapters passes -1L to save without applying.
                if (id >= 0) { // id == -1L: selection was refreshed, only saved
                    PresetCatalog.applyPreset(resolveContext(), key);
                }

                // log sound experience analytics
                try {
                    String name = PresetCatalog.displayNameList.get(selectedPosition);
                    // Analytics needs the application object. In fallback mode the context is cast
                    // to Service, so analytics is recorded only when the fallback context is a
                    // Service. A failure here is printed and does not stop the preset change.
                    if (useActivity) {
                        AnalyticsUtils.trackSoundExperience((SbxApplication) getActivity().getApplication(), name);
                    } else {
                        AnalyticsUtils.trackSoundExperience((SbxApplication) ((Service) fallbackContext).getApplication(), name);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // update UI
            try {
                // notify parent fragment
                if (parentFragment != null) {
                    if (parentFragment instanceof MainSpeakerFragment) {
                        ((MainSpeakerFragment) parentFragment).onChildAttached(this);
                    } else if (parentFragment instanceof MainCrystalVoiceFragment) {
                        ((MainCrystalVoiceFragment) parentFragment).onChildFragmentAdded(this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // selection is valid from now on
        selectionReady = true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * 
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     * @param item
     * 
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the Fragment is no longer resumed.
     * 
     * This is generally tied to Activity.onPause of the containing Activity's lifecycle.
     */
    @Override
    public void onPause() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onPause]");
        if (useActivity) {
            super.onPause();
        }

        // guard against leaks
        if (receiverRegistered) {
            // Pairs with the registration in onResume. The flag keeps register and unregister to
            // one each, because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            resolveContext().unregisterReceiver(refreshReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Prepare the standard options menu to be displayed. This is called right before the menu is shown, every time it is shown.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the fragment is visible to the user and actively running. This is generally tied to Activity.onResume of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onResume]");
        if (useActivity) {
            super.onResume();
        }

        // register listener
        if (!receiverRegistered) {
            // Registered only while resumed. Each REFRESH_VIEW broadcast refreshes the dimming and
            // the selection.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
            resolveContext().registerReceiver(refreshReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Called to ask the fragment to save its current dynamic state, so it can later be reconstructed in a new instance if its process is restarted.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // When both a grid and a list exist, the list's values overwrite "top" and "itemtop".
        // "itemtop" is left out when no child is laid out.
        outState.putInt("position", selectedPosition);
        if (gridView != null) {
            outState.putInt("top", gridView.getFirstVisiblePosition());
            View v = gridView.getChildAt(0);
            if (v != null) {
                outState.putInt("itemtop", v.getTop());
            }
        }
        if (listView != null) {
            outState.putInt("top", listView.getFirstVisiblePosition());
            View v = listView.getChildAt(0);
            if (v != null) {
                outState.putInt("itemtop", v.getTop());
            }
        }
        
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the Fragment is visible to the user. This is generally tied to Activity.onStart of the containing Activity's lifecycle.
     */
    @Override
    public void onStart() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onStart]");
        if (useActivity) {
            super.onStart();
        }
    }

    /**
     * Called when the Fragment is no longer started. This is generally tied to Activity.onStop of the containing Activity's lifecycle.
     */
    @Override
    public void onStop() {
        SbxLog.logVerbose("SbxConsole.SelectionSpeakerSoundModeFragment", "[onStop]");
        if (useActivity) {
            super.onStop();
        }

        // Stops the repeating refresh while the fragment is not started.
        if (handler != null) {
            for (int i = 0; i < 4; i++) {
                handler.removeMessages(i);
            }
        }
    }

    /**
     * Get the context for this fragment.
     * @return the context object
     */
    final Context resolveContext() {
        // Returns null in activity mode while detached, and in fallback mode before setUseActivity
        // or after onDestroy. Every caller dereferences the result.
        return this.useActivity ? getActivity() : fallbackContext;
    }
}
