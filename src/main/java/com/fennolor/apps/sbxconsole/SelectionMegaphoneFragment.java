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
 * Selection fragment for the megaphone voice effects, shown as a grid or a list. It can be hosted
 * by an activity or, after setHost(false, context), outside one. In that case the Fragment
 * superclass lifecycle calls are skipped and all context access goes through hostContext.
 */
public class SelectionMegaphoneFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** Logging tag */
	protected static final String TAG = "SbxConsole.SelectionMegaphoneVoiceEffectFragment";
	
	/** Number of columns in the grid */
	private int columns = 2;
	/** Width of a grid item */
	int itemWidth = 158;

	/** Logical position of the separator row within the GridView */ 
	int separatorPosition = 4;

	/** The fragment is hosted by an activity on tablets landscape mode? */
	private boolean isTabletLandscape = false;
	/** The fragment is hosted by an activity on tablets portrait mode? */
	private boolean isTabletPortrait = false;
	/** The fragment is hosted by an activity on phones? */
	private boolean isPhone = true;
	/** Context used when the fragment is not hosted by an activity */
	public Context hostContext = null;
	/** Showed for the first time? */
	private boolean initialized = false;
	/** Whether a side pane is visible */
	private boolean hasSidePanes = true;
	/** Whether the fragment is hosted by an activity or another fragment? */
	boolean hostedByActivity = true;
	/** Contains the Fragment's view, if inflated on hostedByActivity false */
	private View hostView = null;

	/** Window width, from \ref onCreate */
	public int windowWidth;
	/** Window height, from \ref onCreate */
	public int windowHeight;

	/** Number of items */
	int itemCount = 0;
	/** Not used */
	int pendingCount = 0;
	/** Selected item */
	int selectedPosition = 0;
	/** The Panel is ready for interaction? */
	private boolean panelsEnabled = true;

	/** Whether the refresh receiver is registered */
	private boolean receiverRegistered = false;
	/** Parent fragment */
	private Fragment parentFragment = null;
	/** Whether we're running in a multi window mode */
	private boolean isMultiWindow = false;

	/** First load within the fragment life cycle */
	private boolean isFirstLoad = true;
	/** The state is being restored from a saved instance */
	private boolean restoringState = false;
	/** Whether to keep requesting periodic refreshes */
	boolean refreshing = false;
	/** Last applied orientation */
	private int orientation = -1;
	/** Menu handle */
	private Menu optionsMenu = null;
	/** View that covers the control when the panel is disabled */
	private View offView = null;
	/** Gridview contents */
	private GridView gridView = null;
	/** Listview contents */
	private ListView listView = null;
	/** Grid adapter */
	private MegaphoneGridAdapter gridAdapter = null;
	/** List adapter */
	private SelectionMegaphoneListAdapter listAdapter = null;

	/**
	 * Convert an adapter index to a GridView position
	 * @param adapter Adapter index
	 * @return GridView position
	 */
	private int toGridPosition(int adapter) {
		// Grid positions skip the two cells reserved for the separator row, so indexes from
		// separatorPosition on move up by 2. For example, with separatorPosition 4, index 4
		// becomes grid position 6. List indexes pass through unchanged.
		if ((gridView != null) && (adapter >= separatorPosition))
			return adapter + 2;
		else
			return adapter;
	}

	/**
	 * Returns the cached or activity-bound context
	 */
	final Context getHostContext() {
		// For a non-activity host, setHost must run before onCreate, because onCreate already
		// needs this context. onDestroy clears hostContext again.
		if (hostedByActivity)
			return getActivity();
		else
			return hostContext;
	}
	
	/**
	 * Convert a GridView position to an adapter index
	 * @param grid GridView position
	 * @return Adapter index
	 */
	private int fromGridPosition(int grid) {
		// Inverse of toGridPosition, e.g. grid position 6 gives index 4 when separatorPosition is
		// 4. Without a grid the position is returned as is.
		if (gridView != null) {
			if (grid >= (separatorPosition + 2)) {
				/* After separator entries */
				return grid - 2;
			}
			else if ((grid >= separatorPosition) && (grid <= (separatorPosition + 1))) {
				/* Over separator entries : revert to the previous entry */
				grid = selectedPosition;
			}
			else if ((grid < 0) || (grid >= MorphVoiceCards.getCount())) {
				/* Excess entries : revert */
				grid = selectedPosition;
			}
		}
		// Positions on the separator cells or outside the card range fall back to the current
		// selection rather than to a neighbouring entry.
		return grid;
	}

	/**
	 * Update the Windows' screen dimensions
	 */
	private void updateOrientation() {
		Configuration config = getHostContext().getResources().getConfiguration();
		// An unchanged orientation is only logged; the sizes below are still recomputed.
		if (orientation == config.orientation) {
			SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
		}

		DisplayMetrics dm = getHostContext().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			windowWidth = width;
			windowHeight = height;
		}
		else {
			SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			windowWidth = width;
			windowHeight = height;
		}

		// On 3.2+ the dp sizes replace the raw pixel metrics, converted and rounded to the nearest
		// pixel; e.g. 360 dp at density 3.0 gives 1080 px.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
			(config.screenWidthDp > 0) && (config.screenHeightDp > 0)) {
			/*
			 * Android 3.2+ is able to provide us with dp information
			 */
			windowWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, dm) + 0.5f);
			windowHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, dm) + 0.5f);

			SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}

	/**
	 * To get the real separator logically based on a list-based position
	 * @param position List position
	 * @return Logical separator row chosen so it will break into another row
	 */
	final int alignSeparator(int position) {
		// Rounds the position up to the start of a row. With 3 columns, position 7 sets
		// separatorPosition to 9 and returns 10, and position 6 sets 6 and returns 7. columns is
		// never zero here, as only 2, 3 and 5 are assigned.
		if ((position % columns) == 0) {
			/* Already at the start of a row */
			separatorPosition = position;
		}
		else {
			/* Round up to the start of the next row */
			separatorPosition = columns - (position % columns) + position;
		}
		/* Next available row */
		return (separatorPosition + 1);
	}
	/**
	 * Change the visibility of the panel
	 */
	final void updatePanelVisibility() {
		/* Powered ON? */
		boolean oldPanelsEnabled = panelsEnabled;
		// The views are touched only when the enabled state flips. With the initial true value, a
		// first call that finds panels allowed leaves the views as inflated.
		panelsEnabled = ConsoleState.megaphoneEnabled;
		/* Always enabled from this level on */
		if (SbxApplication.syncCount >= 28) {
			panelsEnabled = true;
		}
		if (panelsEnabled != oldPanelsEnabled) {
			if (panelsEnabled) {
				if (gridView != null)
					gridView.setAlpha(1.0f);

				if (listView != null)
					listView.setAlpha(1.0f);

				if (offView != null)
					offView.setVisibility(View.GONE);
			}
			else {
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
	 * Re-selects the stored effect if it differs from the current selection
	 */
	final void restoreSelection() {
		// The stored effect is compared as an adapter index, and the grid needs it converted to a
		// grid position. The null view bypasses the busy check in onItemClick, and the id of -1
		// applies the effect without storing it as the preset again.
		int effectId = MorphVoiceCards.findIndex(getHostContext(), 0);
		if (effectId != selectedPosition) {
			if (gridView != null)
				onItemClick(gridView, null, toGridPosition(effectId), -1);
			if (listView != null)
				onItemClick(listView, null, effectId, -1);
		}
	}

	/**
	 * Establishes the parent fragment
	 * @param parent Parent fragment
	 */
	public void setParentFragment(Fragment parent) {
		parentFragment = parent;
	}

	/**
	 * Initializes whether the fragment is hosted by an activity or another fragment
	 * @param isActivity TRUE if it is hosted by an activity
	 * @param context Context on which the fragment will be used
	 */
	public void setHost(boolean isActivity, Context context) {
		// Only the non-activity path keeps the given context; an activity host always reads it
		// from getActivity().
		hostedByActivity = isActivity;
		if (hostedByActivity == true)
			hostContext = null;
		else
			hostContext = context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onActivityCreated]");
		// super is only called for an activity host, as in the other lifecycle methods.
		if (hostedByActivity == true)
			super.onActivityCreated(savedInstanceState);
		DeviceControl.init(getHostContext());

		DeviceManager.loadAllCards(getHostContext());

		/* Detect the screen layout when hosted by an activity */ 
		if (hostedByActivity == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				isTabletLandscape = false;
				isTabletPortrait = false;
				isPhone = false;
				Configuration config = getHostContext().getResources().getConfiguration();
				// A smallest width of 600 dp or more counts as a tablet. Before 3.2 the flags keep
				// their previous values, which is phone by default.
				if (config.smallestScreenWidthDp >= 600) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						isTabletPortrait = true;
					}
					else {
						isTabletLandscape = true;
					}
				}
				else {
					isPhone = true;
				}
			}
			View sidePane1 = getActivity().findViewById(R.id.selection_fragment1);
			View sidePane2 = getActivity().findViewById(R.id.selection_fragment2);
			// True when either side pane exists and is visible.
			hasSidePanes = (sidePane1 != null && sidePane1.getVisibility() == View.VISIBLE || sidePane2 != null && sidePane2.getVisibility() == View.VISIBLE);
		}
		else {
			isTabletLandscape = false;
			isTabletPortrait = false;
			isPhone = true;
			hasSidePanes = false;
		}

		int effectId;
		// A saved state marks a recreation and takes the selection from "position"; otherwise the
		// stored effect index is looked up.
		if (savedInstanceState != null) {
			isFirstLoad = false;
			restoringState = true;
			effectId = savedInstanceState.getInt("position", 0);
			savedInstanceState.getInt("top", 0);
			savedInstanceState.getInt("itemtop", 0);
		}
		else {
			isFirstLoad = true;
			restoringState = false;
			effectId = MorphVoiceCards.findIndex(getHostContext(), 0);
		}

		if (hostedByActivity == true) {
			gridView = (GridView) getView().findViewById(R.id.selectiongrid);
			listView = (ListView) getView().findViewById(R.id.selectionlist);
			offView = getView().findViewById(R.id.selection_off);
		}
		else {
			gridView = (GridView) hostView.findViewById(R.id.selectiongrid);
			listView = (ListView) hostView.findViewById(R.id.selectionlist);
			offView = hostView.findViewById(R.id.selection_off);
		}

		/* Remove fading edges */
		if (gridView != null)
			gridView.setFadingEdgeLength(0);
		if (listView != null)
			listView.setFadingEdgeLength(0);

		// Set only while still empty, so the first context to reach here fills it for later
		// callers.
		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
		}

		// 5 columns on tablets in either orientation, 3 in every other case.
		if (gridView != null) {
			if (isTabletLandscape == true) {
				columns = 5;
			}
			else if (isTabletPortrait == true) {
				columns = 5;
			}
			else {
				/* All other modes */
				columns = 3;
			}

			// The grid has no width before its first layout. The nearest ancestor with a positive
			// width is used instead, then a window-based estimate, or 360 dp for a non-activity
			// host.
			int width = gridView.getWidth();
			if (width <= 0) {
				try {
					View vParent = gridView;
					while ((vParent != null) && (vParent.getParent() instanceof View)) {
						vParent = (View) vParent.getParent();
						if (vParent != null) {
							width = vParent.getWidth();
							if (width > 0)
								break;
						}
						else {
							break;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (width <= 0) {
				if (hostedByActivity == true) {
					if (isTabletLandscape == true) {
						width = (int)(windowWidth - getHostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width));
					}
					else if (isTabletPortrait == true) {
						width = windowWidth;
					}
					else {
						/* Render on unknown phone window */
						width = windowWidth;
					}
				}
				else {
					/* Render on non-activity host */
					width = (int)Utils.dpToPx(360.0f);
				}
			}

			// Item width is the usable width minus equal left and right margins, split over the
			// columns. For example, a phone 1080 px wide at density 3.0 with sw >= 360 gives (1080
			// - 36 - 36) / 3 = 336 px.
			if (hostedByActivity == true) {
				if (isTabletLandscape == true) {
					Configuration config = getHostContext().getResources().getConfiguration();
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && (config.smallestScreenWidthDp >= 720)) {
						/* Big tablet landscape */
						itemWidth = (width - (int)Utils.dpToPx(80.0f) - (int)Utils.dpToPx(80.0f)) / columns;
					}
					else {
						/* Small tablet landscape */
						itemWidth = (width - (int)Utils.dpToPx(50.0f) - (int)Utils.dpToPx(50.0f)) / columns;
					}
				}
				else if (isTabletPortrait == true) {
					Configuration config = getHostContext().getResources().getConfiguration();
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && (config.smallestScreenWidthDp >= 720)) {
						/* Big tablet portrait */
						itemWidth = (width - (int)Utils.dpToPx(80.0f) - (int)Utils.dpToPx(80.0f)) / columns;
					}
					else {
						/* Small tablet portrait */
						itemWidth = (width - (int)Utils.dpToPx(50.0f) - (int)Utils.dpToPx(50.0f)) / columns;
					}
				}
				else {
					/* Phone layout */
					Configuration config = getHostContext().getResources().getConfiguration();
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && (config.smallestScreenWidthDp >= 360)) {
						itemWidth = (width - (int)Utils.dpToPx(12.0f) - (int)Utils.dpToPx(12.0f)) / columns;
					}
					else {
						itemWidth = (width - (int)Utils.dpToPx(5.0f) - (int)Utils.dpToPx(5.0f)) / columns;
					}
				}
			}
			else {
				/* Non-activity host, 8dp margin */
				itemWidth = (width - (int)Utils.dpToPx(8.0f) - (int)Utils.dpToPx(8.0f)) / columns;
			}

			/* Actual spacing will be the margins + columns */
			int newColumns = columns;
			int newItemWidth = itemWidth;
			// Each column is made as wide as the whole row, and the spacing is negative by all but
			// one item width, so columns step by exactly itemWidth. For example, 3 columns of 336
			// px give column width 1008, spacing -672, and a left padding of (1080 - 1008) / 2 =
			// 36 px to center the row.
			int spaceLeft = (width - (newColumns * newItemWidth)) / 2;
			gridView.setPadding(spaceLeft, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
			
			/* Also remove any spacing between items */
			int totalSpacing = 0;
			gridView.setHorizontalSpacing((totalSpacing + ((newColumns - 1) * newItemWidth)) * -1);

			/* Set the column width */
			gridView.setColumnWidth(newItemWidth * newColumns);

			// In multi-window mode the width is re-read from the nearest laid-out ancestor, and
			// the item width is set by its size in dp: 150 dp from 800 dp, 130 dp from 400 dp,
			// else unchanged. The layout is then applied again.
			if (isMultiWindow) {
				try {
					View vParent = gridView;
					while ((vParent != null) && (vParent.getParent() instanceof View)) {
						vParent = (View) vParent.getParent();
						if (vParent != null) {
							int parentWidth = vParent.getWidth();
							if (parentWidth > 0) {
								width = parentWidth;
								break;
							}
						}
						else {
							break;
						}
					}

					int dp = (int) (width / getHostContext().getResources().getDisplayMetrics().density);

					SbxLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + dp);
					if (dp >= 800) {
						itemWidth = (int)Utils.dpToPx(150.0f);
					}
					else if (dp >= 400) {
						itemWidth = (int)Utils.dpToPx(130.0f);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				/* Apply the item width for the multi window size */
				newColumns = columns;
				newItemWidth = itemWidth;
				spaceLeft = (width - (newColumns * newItemWidth)) / 2;
				gridView.setPadding(spaceLeft, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());

				/* Also remove any spacing between items */
				totalSpacing = 0;
				gridView.setHorizontalSpacing((totalSpacing + ((newColumns - 1) * newItemWidth)) * -1);

				/* Set the column width */
				gridView.setColumnWidth(newItemWidth * newColumns);
			}
			/*
			 * Force it between 100 and 128 dp
			 */
			if ((itemWidth >= (int)Utils.dpToPx(100.0f)) && (itemWidth <= (int)Utils.dpToPx(128.0f))) {
				/*
				 * Sizes are OK
				 */
			}
			else {
				/*
				 * Force sizes
				 */
				if (itemWidth < (int)Utils.dpToPx(100.0f)) {
					itemWidth = (int)Utils.dpToPx(100.0f);
				}
				else if (itemWidth > (int)Utils.dpToPx(128.0f)) {
					itemWidth = (int)Utils.dpToPx(128.0f);
				}

				/* Actual spacing will be the margins + columns */
				newColumns = columns;
				newItemWidth = itemWidth;
				spaceLeft = (width - (newColumns * newItemWidth)) / 2;
				gridView.setPadding(spaceLeft, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());

				/* Also remove any spacing between items */
				totalSpacing = 0;
				gridView.setHorizontalSpacing((totalSpacing + ((newColumns - 1) * newItemWidth)) * -1);

				/* Set the column width */
				gridView.setColumnWidth(newItemWidth * newColumns);
			}

			gridView.setOnItemClickListener(this);
			// itemCount is set before the adapter is built with this fragment.
			itemCount = MorphVoiceCards.getCount();
			gridAdapter = new MegaphoneGridAdapter(this);
			gridView.setAdapter(gridAdapter);
		}

		if (listView != null) {
			Context context = getHostContext();
			LayoutInflater mInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = mInflater.inflate(R.layout.selection_list_quotes, listView, false);
			if (v != null) {
				TextView title = (TextView) v.findViewById(R.id.quote_title);
				TextView description = (TextView) v.findViewById(R.id.quote_description);
				if (title != null) {
					title.setText(context.getResources().getString(R.string.megaphone_fx));
				}
				if (description != null) {
					description.setText(context.getResources().getString(R.string.megaphonefx_description));
				}
				// Footer with the effect title and description, added as not selectable.
				listView.addFooterView(v, null, false);
			}
			listView.setOnItemClickListener(this);
			itemCount = MorphVoiceCards.getCount();
			listAdapter = new SelectionMegaphoneListAdapter(this);
			listView.setAdapter(listAdapter);
		}

		/*
		 * Set after the adapter creation.
		 */
		selectedPosition = effectId;
		if (gridView != null) {
			/* Scroll such that the selected item is visible */
			if (effectId > (int) (columns - 1)) {
				gridView.setSelection(toGridPosition(effectId) - columns);
			}
			gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			// initialized is still false here, so this call only marks the item and maps
			// out-of-range or separator positions to 0. The effect is neither applied nor stored,
			// and initialized is set on return.
			onItemClick(gridView, null, toGridPosition(effectId), 0);
		}
		if (listView != null) {
			if (effectId > 0) {
				listView.setSelection(effectId);
			}
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			onItemClick(listView, null, effectId, 0);
		}

		/* Sets the correct alpha value */
		updatePanelVisibility();
		// From here on, clicks apply and store the effect.
		initialized = true;
		isFirstLoad = false;
		restoringState = false;
	}

	@Override
	public void onAttach(Activity activity) {
		SbxLog.logVerbose(TAG, "[onAttach]");
		super.onAttach(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
		// Only the window size is refreshed; columns and item widths keep the values from
		// onActivityCreated.
		updateOrientation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SbxLog.logVerbose(TAG, "[onContextItemSelected]");
		if (item != null) {
			item.getItemId();
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreate]");
		// getHostContext is needed below, so for a non-activity host setHost must have been called
		// already.
		if (hostedByActivity == true)
			super.onCreate(savedInstanceState);
		
		initialized = false;
		isMultiWindow = false;
		
		DisplayMetrics dm = getHostContext().getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		SbxLog.logDebug(TAG, "[onCreate] metrics " + dm.widthPixels + "x" + dm.heightPixels);

		Configuration config = getHostContext().getResources().getConfiguration();
		int measuredWidth = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
		int measuredHeight = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
		SbxLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		// Multi-window is assumed only when the configuration reports exactly 480 x 640 dp and
		// both converted sizes are smaller than the display metrics.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) &&
		    (config.screenWidthDp == 480) && (config.screenHeightDp == 640) &&
		    (measuredWidth < width) && (measuredHeight < height)) {
			/* Multi-window mode */
			SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
			isMultiWindow = true;
		}

		updateOrientation();
		SbxLog.logDebug(TAG, "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (v != null)
				return;
		}
		catch (ClassCastException e) {
			SbxLog.logError(TAG, "bad menuInfo", e);
			return;
		}
		SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.sbxeffectsmenu, menu);
		optionsMenu = menu;

		if (optionsMenu != null) {
			onPrepareOptionsMenu(optionsMenu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreateView]");
		View v;
		// For a non-activity host the container is kept, and onActivityCreated looks up the grid,
		// list and cover view in it.
		if (hostedByActivity == true) {
			hostView = null;
			v = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
		}
		else {
			hostView = container;
			v = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
		}
		return v;
	}

	@Override
	public void onDestroy() {
		/*
		 * Prevent pending handler messages from going through
		 */
		if (handler != null) {
			// Message codes 0 to 3 are removed, which covers MSG_REFRESH, so no refresh reaches a
			// destroyed fragment.
			for (int i = 0; i < 4; i++) {
				handler.removeMessages(i);
			}
		}

		if (gridView != null) {
			// Adapters are detached from the views before their references are dropped.
			gridView.setAdapter(null);
		}
		gridAdapter = null;

		if (listView != null) {
			listView.setAdapter(null);
		}
		listAdapter = null;

		hostView = null;
		hostContext = null;
		SbxLog.logVerbose(TAG, "[onDestroy]");
		if (hostedByActivity == true)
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int previousEffect = selectedPosition;

		// A user tap (non-null view) while the device animates keeps the old selection and replays
		// the bottom bar animation. Programmatic calls pass a null view and skip this check.
		if ((gridView != null) && (parent == gridView)) {
			/* Busy : keep the current selection */
			if ((DeviceManager.isAnimating() == true) && (view != null)) {
				gridView.setItemChecked(toGridPosition(selectedPosition), true);
				DeviceManager.animateBottomBar(getHostContext());
				return;
			}

			int adapterItemCount = 0;
			try {
				adapterItemCount = gridView.getAdapter().getCount();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Once initialized, out-of-range and separator positions re-check the current item;
			// before that they fall back to position 0.
			if ((position < 0) || (position >= adapterItemCount)) {
				/* Ignore */
				if (initialized) {
					gridView.setItemChecked(toGridPosition(selectedPosition), true);
					return;
				}
				else {
					position = 0;
				}
			}

			if ((position >= separatorPosition) && (position <= (separatorPosition + 1))) {
				/* Ignore */
				if (initialized) {
					gridView.setItemChecked(toGridPosition(selectedPosition), true);
					return;
				}
				else {
					position = 0;
				}
			}

			// In the grid, positions are converted to adapter indexes before being stored, so
			// selectedPosition holds an adapter index.
			selectedPosition = fromGridPosition(position);
			gridView.setItemChecked(toGridPosition(selectedPosition), true);
		}
		else if ((listView != null) && (parent == listView)) {
			/* Busy : keep the current selection */
			if ((DeviceManager.isAnimating() == true) && (view != null)) {
				listView.setItemChecked(selectedPosition, true);
				DeviceManager.animateBottomBar(getHostContext());
				return;
			}

			int adapterItemCount = 0;
			try {
				adapterItemCount = listView.getAdapter().getCount();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if ((position < 0) || (position >= adapterItemCount)) {
				/* Ignore */
				if (initialized) {
					listView.setItemChecked(selectedPosition, true);
					return;
				}
				else {
					position = 0;
				}
			}

			// List positions equal adapter indexes and are stored directly.
			selectedPosition = position;
			listView.setItemChecked(selectedPosition, true);
		}

		// Effects are applied only after the first call. A negative id applies the level without
		// storing the preset.
		if (initialized) {
			try {
				// The three lists are indexed by selectedPosition. Any failure here is only
				// logged, and the parent is still notified below.
				String label = MorphVoiceCards.values.get(selectedPosition);
				int volume = MorphVoiceCards.effectIds.get(selectedPosition);

				/* Apply the selected effect */
				MorphVoiceCards.setLevel(getHostContext(), volume);
				/* Store the preset */
				if (id >= 0) {
					MorphVoiceCards.setPreset(getHostContext(), label, volume);
				}

				/*
				 * Record the selection for analytics
				 */
				try {
					String analyticsPreset = MorphVoiceCards.labels.get(selectedPosition);
					if (hostedByActivity == true) {
						AnalyticsUtils.trackMegaphoneMorph((SbxApplication)getActivity().getApplication(), analyticsPreset);
					}
					else {
						// A non-activity host is expected to be a Service; any failure in tracking
						// is caught and logged.
						SbxApplication mainApp = (SbxApplication) ((Service)hostContext).getApplication();
						AnalyticsUtils.trackMegaphoneMorph(mainApp, analyticsPreset);
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			/* Is hosted by a parent fragment? */
			try {
				// After every applied selection, the parent is told about this fragment through
				// the method matching its type.
				if (parentFragment != null) {
					if (parentFragment instanceof MainSpeakerFragment)
						((MainSpeakerFragment)parentFragment).onChildAttached(this);
					else if (parentFragment instanceof MainMegaphoneFragment)
						((MainMegaphoneFragment)parentFragment).attachFragment(this);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Also set after the first, non-applying call, so later calls apply effects.
		initialized = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default :
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		SbxLog.logVerbose(TAG, "[onPause]");
		if (hostedByActivity == true)
			super.onPause();
		// The flag keeps unregistering paired with onResume, so a pause without a prior
		// registration does not unregister.
		if (receiverRegistered) {
			getHostContext().unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		SbxLog.logVerbose(TAG, "[onResume]");
		if (hostedByActivity == true)
			super.onResume();
		// Registered once per resume; REFRESH_VIEW broadcasts re-read the panel state and the
		// selection.
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
			getHostContext().registerReceiver(
					refreshReceiver, intentFilter);
			receiverRegistered = true;
		}

		/* Request a refresh */
		if (handler != null) {
			// One immediate refresh; SelectionMegaphoneRefreshHandler reposts it only while refreshing is true.
			handler.sendEmptyMessage(MSG_REFRESH);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		/* Embed the state of the fragment by saving the currently selected item to the bundle */
		savedInstanceState.putInt("position", selectedPosition);
		if (gridView != null) {
			savedInstanceState.putInt("top", gridView.getFirstVisiblePosition());
			/* Also put the distance between the top of the first visible item and the top of the grid */
			View first = gridView.getChildAt(0);
			if (first != null) {
				savedInstanceState.putInt("itemtop", first.getTop());
			}
		}
		// When both views exist, the list's scroll values overwrite the grid's.
		if (listView != null) {
			savedInstanceState.putInt("top", listView.getFirstVisiblePosition());
			/* Also put the distance between the top of the first visible item and the top of the list */
			View first = listView.getChildAt(0);
			if (first != null) {
				savedInstanceState.putInt("itemtop", first.getTop());
			}
		}

		SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		SbxLog.logVerbose(TAG, "[onStart]");
		if (hostedByActivity == true)
			super.onStart();
	}

	@Override
	public void onStop() {
		SbxLog.logVerbose(TAG, "[onStop]");
		if (hostedByActivity == true)
			super.onStop();

		// Stopping cancels pending refreshes, including a periodic chain; onResume starts a new
		// one.
		if (handler != null) {
			for (int i = 0; i < 4; i++) {
				handler.removeMessages(i);
			}
		}
	}

	/** Receiver for the Refresh View intent */
	private BroadcastReceiver refreshReceiver = new SelectionMegaphoneRefreshReceiver(this);

	/** Handler for the refresh messages */
	public final Handler handler = new SelectionMegaphoneRefreshHandler(this);

	/** Refresh message */
	static final int MSG_REFRESH = 1;

	/** Periodic refresh delay, in milliseconds */
	static final long REFRESH_DELAY = 1600L;
}
