/*
 * Shows the smart-volume cards as either a grid or a list and keeps the chosen card in sync with
 * SmartVolumeCards. It runs either as a normal Fragment or embedded in a layout driven from a
 * Service context; setHosting picks the mode, and hostContext then supplies the Activity or that
 * service context. onCreate detects a multiwindow case and measures the screen. onActivityCreated
 * classifies the device, finds the views, sizes the grid columns, builds the adapters and selects
 * the stored card through onItemClick. Once initialized is set, a click stores and applies the
 * card, tracks it and notifies the attached target fragment, while onResume/onPause register and
 * unregister a refresh receiver.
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
 * The same onItemClick serves both the grid and the list; parent tells which view was clicked.
 */
public class SelectionSpeakerSmartVolumeFragment extends Fragment implements AdapterView.OnItemClickListener {
  private static final String TAG = "SbxConsole.SelectionSpeakerSmartVolumeFragment";
  // handler messages are cleared in the range [0, MSG_LAST)
  private static final int MSG_LAST = 4;

  /**
   * Size in pixels, set by updateOrientation; on API 13 and later it comes from the
   * configuration's dp size rather than raw display metrics.
   */
  public int screenWidth;
  public int screenHeight;
  /**
   * Two columns on phones and three on tablets, chosen in onActivityCreated.
   */
  private int columnCount = 2;
  /**
   * Starting value only; onActivityCreated replaces it with a pixel width clamped to 138–188 dp.
   */
  int itemWidth = 158;
  /**
   * First of the two grid cells given to the quote, so cards at or after it shift by two in the
   * grid; roundToColumns resets it.
   */
  int quoteSlot = 4;
  private boolean isTabletLandscape = false;
  private boolean isTabletPortrait = false;
  @SuppressWarnings({"FieldCanBeLocal", "unused"})
  private boolean isPhone = true;
  /**
   * Context that hostContext returns when the fragment is embedded instead of hosted.
   */
  public Context serviceContext = null;

  // general fields
  private boolean initialized = false;
  private boolean hasSidePanel = true;
  /**
   * Besides choosing the context, this decides whether lifecycle methods call through to the
   * Fragment superclass.
   */
  boolean isFragmentHosted = true;
  private View parentView = null;
  /**
   * Card count, taken from SmartVolumeCards just before either adapter is built.
   */
  int adapterCount = 0;
  int placeholderIndex = 0;
  /**
   * Index of the selected card, not the adapter position; toAdapterPosition converts it for the
   * grid.
   */
  int selectedPosition = 0;
  /**
   * Starts true, so applyEnabledAlpha only changes the views when the state first turns disabled.
   */
  private boolean isEnabled = true;
  /**
   * Keeps registerReceiver and unregisterReceiver paired across repeated onResume and onPause
   * calls.
   */
  private boolean isReceiverRegistered = false;
  /**
   * Receives onChildAttached or onChildFragmentAdded after each selection change made once
   * initialized is set.
   */
  private Fragment targetFragment = null;
  /**
   * Set in onCreate; when true, onActivityCreated measures the grid from its parent width and may
   * pick a fixed item width.
   */
  private boolean isMultiWindow = false;
  /**
   * Both flags are set only while onActivityCreated runs and are reset to false at its end.
   */
  private boolean isRestoring = true;
  private boolean hasSavedState = false;
  boolean isRefreshing = false;

  // callback fields
  private int orientation = -1;
  private Menu optionsMenu = null;

  // controls
  private View offView = null;
  private GridView gridView = null;
  private ListView listView = null;

  // adapter fields
  private SelectionSpeakerSmartVolumeGridAdapter gridAdapter = null;
  private SelectionSpeakerSmartVolumeListAdapter listAdapter = null;
  /**
   * Registered for the REFRESH_VIEW action only between onResume and onPause.
   */
  private BroadcastReceiver refreshReceiver = new SelectionSpeakerSmartVolumeRefreshReceiver(this);
  /**
   * Message codes 0 to MSG_LAST-1 are removed in onStop and onDestroy.
   */
  public final Handler handler = new SelectionSpeakerSmartVolumeRefreshHandler(this);

  /**
   * Maps a card index to a grid adapter position by skipping the two quote cells; with quoteSlot
   * 4, card 3 stays at 3 and card 4 becomes 6. List positions pass through unchanged.
   */
  private int toAdapterPosition(int position) {
    if ((gridView != null && position >= this.quoteSlot))
      return position + 2;
    return position;
  }

  final Context hostContext() {
    return (this.isFragmentHosted ? getActivity() : this.serviceContext);
  }
  
  /**
   * Inverse of toAdapterPosition for the grid. With quoteSlot 4, position 6 gives card 4, and
   * positions 4 and 5 (the quote) give back the current selection. A negative position or one at
   * or past the card count also gives back the current selection.
   */
  private int fromAdapterPosition(int position) {
    if (gridView != null) {
      // the two grid cells after quoteSlot hold the quote and are not selectable
      if (position >= this.quoteSlot + 2)
        position = position - 2;
      else if (position >= this.quoteSlot && position <= this.quoteSlot + 1)
        position = this.selectedPosition;
      else if (position < 0 || position >= SmartVolumeCards.getCount())
        position = this.selectedPosition;
    }
    return position;
  }
  
  /**
   * The "unchanged" check only logs and does not return, so sizes are recomputed on every call.
   * Both orientations store the same pixel metrics; only the recorded orientation differs.
   */
  private void updateOrientation() {
    Configuration config = hostContext().getResources().getConfiguration();
    if (this.orientation == config.orientation)  {
      SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
    }
    DisplayMetrics metrics = hostContext().getResources().getDisplayMetrics();
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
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
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
      if ((config.screenWidthDp > 0 && config.screenHeightDp > 0)) {
        // Converts the configuration's dp size to pixels with rounding, for example 400 dp at
        // density 2.0 gives 800 px.
        this.screenWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
        this.screenHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
        SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
      }
    }
  }
  
  /**
   * Rounds pos up to the next multiple of columnCount, stores it as quoteSlot and returns one past
   * it. With 3 columns, pos 4 gets 2 added, giving quoteSlot 6 and a return of 7; pos 6 stays at
   * 6.
   */
  final int roundToColumns(int pos)
  {
    int quotes = 0;
    if (pos % this.columnCount == 0)
      quotes = 0;
    else
      quotes =this.columnCount  - pos % this.columnCount;
    pos += quotes;
    this.quoteSlot = pos;
    return this.quoteSlot + 1;
  }

  /**
   * Without a connection the views always look enabled; otherwise they follow
   * ConsoleState.sbxEnabled. Views are touched only when the state flips, so repeated refreshes
   * change nothing.
   */
  final void applyEnabledAlpha() {
    final boolean oldEnabled = this.isEnabled;
    if (DeviceControl.isConnected())
      this.isEnabled = ConsoleState.sbxEnabled;
    else
      this.isEnabled = true;
    if (this.isEnabled != oldEnabled) {
      // enabled state has changed
      if (this.isEnabled) {
        if (gridView != null)
          gridView.setAlpha(1.0f);
        if (listView != null)
          listView.setAlpha(1.0f);
        if (offView != null)
          offView.setVisibility(View.GONE);
      }
      else {
        // Dims to 10% opacity and shows the off overlay while the device reports the feature
        // disabled.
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
   * Rereads the stored card index and, only if it differs from the current one, replays a click.
   * The grid gets an adapter position and the list gets the card index.
   */
  final void restoreSelection() {
    Context context = hostContext();
    int position = SmartVolumeCards.findIndex(context, 0);
    if (position != this.selectedPosition) {
      // force update on the selection
      if (gridView != null) {
        // An id of -1 makes onItemClick store the selection without calling applySelected.
        onItemClick(gridView, null, toAdapterPosition(position), -1);
      }
      if (listView != null) {
        onItemClick(listView, null, position, -1);
      }
    }
  }

  /**
   * @param fragment   attached fragment
   */
  public void attachTarget(Fragment fragment) {
    this.targetFragment = fragment;
  }

  /**
   * @param hosting   true to host as fragment, false as embedded layout
   * @param context    service context if not hosted as fragment
   */
  public void setHosting(boolean hosting, Context context) {
    // Must run before onCreate, because onCreate and every later callback reach resources through
    // hostContext.
    this.isFragmentHosted = hosting;
    if (this.isFragmentHosted)
      this.serviceContext = null;
    else
      this.serviceContext = context;
  }

  // -----------------------------------------------------------------------

  /**
   * Callback method to notify Activity and related Fragments that their
   * activity have been created.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    SbxLog.logVerbose(TAG, "[onActivityCreated]");
    // The superclass is called only when the fragment is hosted by an Activity.
    if (this.isFragmentHosted) {
      super.onActivityCreated(savedInstanceState);
    }
    DeviceControl.init(hostContext());
    DeviceManager.loadAllCards(hostContext());

    // check if this is a master-detail aware layout, and
    // get the right dimensions to work on
    View leftPanel, rightPanel = null;
    if (this.isFragmentHosted) {
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
        this.isTabletLandscape = this.isTabletPortrait = false;
        this.isPhone = false;
        Configuration config = hostContext().getResources().getConfiguration();
        // A smallest width of 600 dp or more counts as a tablet, split by orientation; below API
        // 13 the device flags keep their previous values.
        if (config.smallestScreenWidthDp >= 600) {
          // this is either 7" or 10" tablet,
          // set correct orientation policy for them
          if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.isTabletPortrait = true;
          }
          else {
            this.isTabletLandscape = true;
          }
        }
        else
          this.isPhone = true;
      }
      leftPanel = getActivity().findViewById(R.id.selection_fragment1);
      rightPanel = getActivity().findViewById(R.id.selection_fragment2);
      // A side panel is assumed when either master-detail panel exists and is visible.
      if (leftPanel != null && leftPanel.getVisibility() == View.VISIBLE)
        this.hasSidePanel = true;
      else if (rightPanel != null && rightPanel.getVisibility() == View.VISIBLE)
        this.hasSidePanel = true;
      else
        this.hasSidePanel = false;
    }
    else {
      this.isTabletLandscape = this.isTabletPortrait = false;
      this.isPhone = true;
      this.hasSidePanel = false;
    }

    int selectedPosition = 0;
    int top = 0;
    //noinspection UnusedAssignment
    int itemTop = 0;
    // After recreation the selection comes from the saved bundle; on a fresh start it comes from
    // the stored card index.
    if (savedInstanceState != null) {
      this.isRestoring = false;
      this.hasSavedState = true;
      selectedPosition = savedInstanceState.getInt("position", 0);
      top = savedInstanceState.getInt("top", 0);
      itemTop = savedInstanceState.getInt("itemtop", 0);
    }
    else {
      this.isRestoring = true;
      this.hasSavedState = false;
      selectedPosition = SmartVolumeCards.findIndex(hostContext(), 0);
    }

    if (this.isFragmentHosted) {
      gridView = (GridView) getView().findViewById(R.id.selectiongrid);
      listView = (ListView) getView().findViewById(R.id.selectionlist);
      offView = getView().findViewById(R.id.selection_off);
    }
    else {
      // Embedded views are found under the container passed to onCreateView, so the inflated
      // layout must already be attached to it.
      gridView = (GridView) this.parentView.findViewById(R.id.selectiongrid);
      listView = (ListView) this.parentView.findViewById(R.id.selectionlist);
      offView = this.parentView.findViewById(R.id.selection_off);
    }
    if (gridView != null)
      gridView.setFadingEdgeLength(0);
    if (listView != null)
      listView.setFadingEdgeLength(0);

    if (Utils.displayMetrics == null)
      Utils.displayMetrics = hostContext().getResources().getDisplayMetrics();

    int gridWidth = 0, itemW = 0;

    if (gridView != null) {
      // we have array of columns to match the device axis, determine
      // grid width to be matched against predetermined widths
      if (this.isTabletLandscape)
        this.columnCount = 3;
      else if (this.isTabletPortrait)
        this.columnCount = 3;
      else
        this.columnCount = 2;
      gridView.setNumColumns(this.columnCount);

      // determine grid width
      Configuration config = null;
      // The grid has no width before its first layout, so the loop climbs the parents until one
      // reports a positive width.
      gridWidth = gridView.getWidth();
      if (gridWidth <= 0) {
        try {
          View v = gridView;
          while (v != null) {
            if (v.getParent() instanceof View) {
              v = (View) v.getParent();
              if (v == null)
                break;
              gridWidth = v.getWidth();
              if (gridWidth > 0)
                break;
            }
            else
              break;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // With no measured width, hosted tablets in landscape use the screen width minus the left
      // panel, and the embedded layout assumes 360 dp.
      if (gridWidth <= 0) {
        if (this.isFragmentHosted) {
          if (this.isTabletLandscape) {
            gridWidth = this.screenWidth;
            gridWidth -= hostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
          }
          else if (this.isTabletPortrait) {
            gridWidth = this.screenWidth;
          }
          else
            gridWidth = this.screenWidth;
        }
        else
          gridWidth = (int) Utils.dpToPx(360);
      }

      //noinspection ConstantConditions
      if (this.isFragmentHosted) {
        // Item width is the grid width minus side padding on both sides, divided by the column
        // count. A phone with 360 dp or more, 1080 px wide at density 3, gets padding 36 px and
        // item width (1080-72)/2 = 504 px.
        int horizontalPadding = (int) Utils.dpToPx(12);

        if (this.isTabletLandscape) {
          horizontalPadding = (int) Utils.dpToPx(50);
          config = hostContext().getResources().getConfiguration();
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
            if (config.smallestScreenWidthDp >= 720)
              horizontalPadding = (int) Utils.dpToPx(80);
          }
          this.itemWidth = (gridWidth - horizontalPadding - horizontalPadding) / this.columnCount;
        }
        else if (this.isTabletPortrait) {
          horizontalPadding = (int) Utils.dpToPx(50);
          config = hostContext().getResources().getConfiguration();
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
            if (config.smallestScreenWidthDp >= 720)
              horizontalPadding = (int) Utils.dpToPx(80);
          }
          this.itemWidth = (gridWidth - horizontalPadding - horizontalPadding) / this.columnCount;
        }
        else {
          horizontalPadding = (int) Utils.dpToPx(5);
          config = hostContext().getResources().getConfiguration();
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
            if (config.smallestScreenWidthDp >= 360)
              horizontalPadding = (int) Utils.dpToPx(12);
          }
          this.itemWidth = (gridWidth - horizontalPadding - horizontalPadding) / this.columnCount;
        }
      }
      else {
        this.itemWidth = (gridWidth - (int) Utils.dpToPx(8) - (int) Utils.dpToPx(8)) / this.columnCount;
      }

      itemW = this.itemWidth;
      // Centers the columns with left padding. The column width is a whole row, and the negative
      // spacing pulls each column back so columns start one item width apart; with 2 columns of
      // 504 px, that is width 1008 and spacing -504.
      int paddingWidth = (gridWidth - (this.columnCount * itemW)) / 2;
      gridView.setPadding(paddingWidth,
                          gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
      gridView.setHorizontalSpacing((itemW * (this.columnCount - 1) + 0) * -1);
      gridView.setColumnWidth(itemW * this.columnCount);

      // multiwindow fix, overrides previous settings
      if (this.isMultiWindow) {
        View v = gridView;
        try {
          while (v != null) {
            if (v.getParent() instanceof View) {
              v = (View) v.getParent();
              if (v == null)
                break;
              int parentWidth = v.getWidth();
              if (parentWidth > 0) {
                gridWidth = parentWidth;
                break;
              }
            }
            else
              break;
          }
          DisplayMetrics displayMetrics = hostContext().getResources().getDisplayMetrics();
          int w = (int) (gridWidth / displayMetrics.density);
          SbxLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + w);
          if (w >= 800)
            itemW = (int) Utils.dpToPx(200);
          else if (w >= 400)
            itemW = (int) Utils.dpToPx(180);
        } catch (Exception e) {
          e.printStackTrace();
        }

        paddingWidth = (gridWidth - (this.columnCount * itemW)) / 2;
        gridView.setPadding(paddingWidth,
            gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
        gridView.setHorizontalSpacing((itemW * (this.columnCount - 1) + 0) * -1);
        gridView.setColumnWidth(itemW * this.columnCount);
        this.itemWidth = itemW;
      }

      // Clamps the item width to 138–188 dp and redoes padding, spacing and column width. For
      // example, a 260 dp tablet item becomes 188 dp.
      if ((itemW < (int) Utils.dpToPx(138) || itemW > (int) Utils.dpToPx(188))) {
        if (itemW < (int) Utils.dpToPx(138))
          itemW = (int) Utils.dpToPx(138);
        else if (itemW > (int) Utils.dpToPx(188))
          itemW = (int) Utils.dpToPx(188);

        paddingWidth = (gridWidth - (this.columnCount * itemW)) / 2;
        gridView.setPadding(paddingWidth,
                            gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
        gridView.setHorizontalSpacing((itemW * (this.columnCount - 1) + 0) * -1);
        gridView.setColumnWidth(itemW * this.columnCount);
        this.itemWidth = itemW;
      }

      gridView.setOnItemClickListener(this);
      this.adapterCount = SmartVolumeCards.getCount();
      gridAdapter = new SelectionSpeakerSmartVolumeGridAdapter(this);
      gridView.setAdapter(gridAdapter);
    }


    if (this.listView != null) {
      // create footer view
      LayoutInflater inflater = (LayoutInflater) hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The footer holds the smart-volume title and description and is added as not selectable, so
      // it cannot be clicked as a card.
      final View footerView = inflater.inflate(R.layout.selection_list_quotes, listView, false);
      if (footerView != null) {
        TextView textView = (TextView) footerView.findViewById(R.id.quote_title);
        TextView subTextView = (TextView) footerView.findViewById(R.id.quote_description);
        if (textView != null)
          textView.setText(hostContext().getResources().getString(R.string.smart_volume));
        if (subTextView != null)
          subTextView.setText(hostContext().getResources().getString(R.string.speaker_svm_description));
        this.listView.addFooterView(footerView, null, false);
      }

      listView.setOnItemClickListener(this);
      this.adapterCount = SmartVolumeCards.getCount();
      this.listAdapter = new SelectionSpeakerSmartVolumeListAdapter(this);
      listView.setAdapter(listAdapter);
    }

    // The initial selection goes through onItemClick. Because initialized is still false after
    // onCreate, nothing is stored or applied; the call only checks the item and marks the fragment
    // initialized.
    this.selectedPosition = selectedPosition;
    if (this.gridView != null) {
      // Scrolls only when the selection lies beyond the first row; the list scrolls for any card
      // after the first.
      if (selectedPosition > this.columnCount - 1)
        this.gridView.setSelection(toAdapterPosition(selectedPosition));
      this.gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      onItemClick(gridView, null, toAdapterPosition(selectedPosition), 0);
    }
    if (this.listView != null) {
      if (selectedPosition > 0)
        this.listView.setSelection(selectedPosition);
      this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      onItemClick(listView, null, selectedPosition, 0);
    }

    applyEnabledAlpha();
    this.initialized = true;
    this.isRestoring = false;
    this.hasSavedState = false;
  }

  /**
   * Callback method to notify Fragment is attached to Activity.
   */
  @SuppressWarnings({"deprecation", "RedundantSuppression"})
  @Override
  public void onAttach(Activity activity) {
    SbxLog.logVerbose(TAG, "[onAttach]");
    super.onAttach(activity);
  }

  /**
   * Callback method to notify Fragment that screen orientation has changed.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
    super.onConfigurationChanged(newConfig);
    // Only the stored sizes are refreshed; the grid's column layout is not rebuilt here.
    updateOrientation();
  }

  /**
   * Callback method to notify Fragment that one of its context menu item has
   * been selected
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    SbxLog.logVerbose(TAG, "[onContextItemSelected]");
    if (item != null)
      item.getItemId();
    // Returning false leaves the context item for other handlers.
    return false;
  }

  /**
   * Callback method to notify Fragment that it is created and will be associated
   * with Activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    SbxLog.logVerbose(TAG, "[onCreate]");
    if (this.isFragmentHosted)
      super.onCreate(savedInstanceState);
    // Cleared so the first onItemClick from onActivityCreated only sets up the selection.
    this.initialized = false;
    this.isMultiWindow = false;

    // begin multiwindow problem workaround
    DisplayMetrics displayMetrics = hostContext().getResources().getDisplayMetrics();
    int screenWidth = displayMetrics.widthPixels;
    int screenHeight = displayMetrics.heightPixels;
    SbxLog.logDebug(TAG, "[onCreate] metrics " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);

    int w = 0, h = 0;
    Configuration config = hostContext().getResources().getConfiguration();
    w = TypedValue.complexToDimensionPixelSize(
        config.screenWidthDp, hostContext().getResources().getDisplayMetrics());
    h = TypedValue.complexToDimensionPixelSize(
        config.screenHeightDp, hostContext().getResources().getDisplayMetrics());
    SbxLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
    // Multiwindow is assumed only on API 13 or later, when the configuration reports exactly
    // 480x640 dp and both derived sizes are smaller than the display's pixel size.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)) {
      if (config.screenWidthDp == 480 && config.screenHeightDp == 640) {
        if (w < screenWidth && h < screenHeight) {
          SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
          this.isMultiWindow = true;
        }
      }
    }
    // end multiwindow problem workaround

    updateOrientation();
    SbxLog.logDebug(TAG, "[onCreate] Window screensize " + this.screenWidth + "x" + this.screenHeight);
  }

  /**
   * Callback method to populate Fragment context menu when created.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
    try {
      @SuppressWarnings("unused")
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

  /**
   * Callback method to populate Fragment menu when created.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // After inflating the menu, this calls onPrepareOptionsMenu on it directly.
    super.onCreateOptionsMenu(menu, null);
    inflater.inflate(R.menu.sbxeffectsmenu, menu);
    optionsMenu = menu;
    if (this.optionsMenu != null)
      onPrepareOptionsMenu(this.optionsMenu);
  }

  /**
   * Generate layout view for Fragment
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SbxLog.logVerbose(TAG, "[onCreateView]");
    // The hosted and embedded modes inflate different layouts. Only the embedded mode keeps the
    // container, which onActivityCreated searches for its views.
    if (this.isFragmentHosted) {
      this.parentView = null;
      return inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
    }
    else {
      this.parentView = container;
      return inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
    }
  }

  /**
   * Callback method to notify Fragment that it is being destroyed.
   */
  @Override
  public void onDestroy() {
    // Clears pending handler messages and detaches both adapters before dropping the view and
    // context references.
    if (handler != null) {
      for (int i = 0; i < MSG_LAST; ++i)
        handler.removeMessages(i);
    }
    if (gridView != null)
      gridView.setAdapter(null);
    gridAdapter = null;

    if (listView != null)
      listView.setAdapter(null);
    listAdapter = null;

    parentView = null;
    serviceContext = null;

    SbxLog.logVerbose(TAG, "[onDestroy]");
    if (this.isFragmentHosted)
      super.onDestroy();
  }

  /**
   * Callback method to notify Fragment that its view is being destroyed.
   */
  @Override
  public void onDestroyView() {
    SbxLog.logVerbose(TAG, "[onDestroyView]");
    super.onDestroyView();
  }

  /**
   * Callback method to notify Fragment that it is being detached from Activity.
   */
  @Override
  public void onDetach() {
    SbxLog.logVerbose(TAG, "[onDetach]");
    super.onDetach();
  }

  /**
   * Callback method to notify Fragment that one of its member list view is
   * clicked.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Grid clicks are ignored when they hit the current selection after initialization. While the
    // bottom bar animates, a real tap (non-null view) restores the current check and replays the
    // animation instead of changing the selection.
    if (this.gridView != null && parent == this.gridView) {
      if (position == toAdapterPosition(this.selectedPosition) && this.initialized) {
        return;
      }
      if (DeviceManager.isAnimating()) {
        if (view != null) {
          this.gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
          DeviceManager.animateBottomBar(hostContext());
          return;
        }
      }
      int count = 0;
      try {
        count = this.gridView.getAdapter().getCount();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // After initialization, out-of-range positions and the quote cells just re-check the current
      // card; during the first selection they fall back to card 0.
      if (position < 0 || position >= count) {
        if (this.initialized) {
          this.gridView.setItemChecked(toAdapterPosition(this.selectedPosition), true);
          return;
        }
        else
          position = 0;
      }

      if (position >= this.quoteSlot && position <= this.quoteSlot + 1) {
        if (this.initialized) {
          this.gridView.setItemChecked(toAdapterPosition(this.selectedPosition), true);
          return;
        }
        else
          position = 0;
      }
      // Converts the adapter position back to a card index before storing it, then checks the
      // matching grid cell.
      this.selectedPosition = fromAdapterPosition(position);
      this.gridView.setItemChecked(toAdapterPosition(this.selectedPosition), true);
    }
    else if (this.listView != null && parent == this.listView) {
      // List positions equal card indices, so the list needs no conversion and has no quote cells
      // to skip.
      if (position == this.selectedPosition && this.initialized) {
        return;
      }
      if (DeviceManager.isAnimating()) {
        if (view != null) {
          this.listView.setItemChecked(selectedPosition, true);
          DeviceManager.animateBottomBar(hostContext());
          return;
        }
      }
      int count = 0;
      try {
        count = this.listView.getAdapter().getCount();
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (position < 0 || position >= count) {
        if (this.initialized) {
          this.listView.setItemChecked(this.selectedPosition, true);
          return;
        }
        else
          position = 0;
      }
      this.selectedPosition = position;
      this.listView.setItemChecked(this.selectedPosition, true);
    }

    // Selection changes are stored only after initialization. The label comes from values and the
    // analytics label from labels, both indexed by card. Each step has its own try, so an
    // analytics failure does not stop the target-fragment notification.
    if (this.initialized) {
      try {
        String label = SmartVolumeCards.values.get(this.selectedPosition);
        SmartVolumeCards.setSelected(hostContext(), label);
        // An id below zero, as sent by restoreSelection, stores the card without applying it.
        if (id >= 0) {
          SmartVolumeCards.applySelected(hostContext(), label);
        }

        // send analytics tracking
        try {
          label = SmartVolumeCards.labels.get(this.selectedPosition);
          if (this.isFragmentHosted) {
            AnalyticsUtils.trackSmartVolume((SbxApplication) getActivity().getApplication(), label);
          }
          else
            AnalyticsUtils.trackSmartVolume((SbxApplication) ((Service) this.serviceContext).getApplication(), label);
        } catch (Throwable e) {
          e.printStackTrace();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // notify the target fragment of the new selection
      try {
        if (this.targetFragment != null) {
          if(this.targetFragment instanceof MainSpeakerFragment){
            MainSpeakerFragment cf = (MainSpeakerFragment) this.targetFragment;
            cf.onChildAttached(this);
          }
          else if(this.targetFragment instanceof MainCrystalVoiceFragment){
            MainCrystalVoiceFragment cf = (MainCrystalVoiceFragment) this.targetFragment;
            cf.onChildFragmentAdded(this);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    // Set after every call, so only the first call during setup skips storing and notifying.
    this.initialized = true;
  }

  /**
   * Handle options or action menu item selection.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // No menu item is handled here; every item goes to the superclass.
    switch (item.getItemId()) {
      default:
        break;

    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Callback method to notify Fragment that it is paused.
   */
  @Override
  public void onPause() {
    SbxLog.logVerbose(TAG, "[onPause]");
    if (this.isFragmentHosted)
      super.onPause();
    // Unregisters only what onResume registered, and clears the flag so the next onResume
    // registers again.
    if (this.isReceiverRegistered) {
      hostContext().unregisterReceiver(refreshReceiver);
      this.isReceiverRegistered = false;
    }
  }

  /**
   * Callback method to notify Fragment that its option menu is being prepared
   * before it gets visible.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * Callback method to notify Fragment that it is being reactivated after being
   * paused.
   */
  @Override
  public void onResume() {
    SbxLog.logVerbose(TAG, "[onResume]");
    if (this.isFragmentHosted)
      super.onResume();
    // The flag prevents a second registration when onResume runs twice without onPause.
    if (!this.isReceiverRegistered) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
      hostContext().registerReceiver(this.refreshReceiver, filter);
      this.isReceiverRegistered = true;
    }
  }

  /**
   * Callback method to notify Fragment to save its current dynamic state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Common-case minimal state saving. Fancier UI or controller
    // state saving should implement this manually by saving all
    // proper state bits.
    int position = 0;
    View v;

    // The keys match what onActivityCreated reads back. If both views exist, the list's scroll
    // values overwrite the grid's.
    position = this.selectedPosition;
    outState.putInt("position", position);

    if (this.gridView != null) {
      int firstVisible = this.gridView.getFirstVisiblePosition();
      outState.putInt("top", firstVisible);
      v = this.gridView.getChildAt(0);
      if (v != null)
        outState.putInt("itemtop", v.getTop());
    }
    if (this.listView != null) {
      int firstVisible = this.listView.getFirstVisiblePosition();
      outState.putInt("top", firstVisible);
      v = this.listView.getChildAt(0);
      if (v != null)
        outState.putInt("itemtop", v.getTop());
    }

    SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
    super.onSaveInstanceState(outState);
  }

  /**
   * Callback method to notify Activity and related Fragments that they are
   * starting.
   */
  @Override
  public void onStart() {
    SbxLog.logVerbose(TAG, "[onStart]");
    if (this.isFragmentHosted)
      super.onStart();
  }

  /**
   * Callback method to notify Activity and related Fragments that they are
   * stopped.
   */
  @Override
  public void onStop() {
    SbxLog.logVerbose(TAG, "[onStop]");
    if (this.isFragmentHosted)
      super.onStop();
    // Removes the same message codes 0 to MSG_LAST-1 as onDestroy, so no queued refresh runs while
    // stopped.
    if (handler != null) {
      for (int i = 0; i < MSG_LAST; ++i)
        handler.removeMessages(i);
    }
  }

}
