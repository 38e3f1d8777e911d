/*
 * Shows the selectable cards in a GridView, a ListView or both, keeps one card checked, and
 * applies the chosen card's OmniFocusCards state when the user picks one. It runs either inside an
 * activity or driven by hand from a service (setHost with addedByActivity false), and
 * getHostContext picks the activity or the supplied context for most lookups. onCreate measures
 * the screen, onCreateView inflates the layout, and onActivityCreated finds the views, sizes the
 * grid cells, attaches adapters and makes a first, silent selection through onItemClick. In the
 * grid two quote cells sit at quoteIndex, so toGridPosition and fromGridPosition translate between
 * card indexes and grid cells. While resumed, a refresh broadcast re-reads the dim state and the
 * current selection.
 */
package com.fennolor.apps.sbxconsole;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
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
 * Fragment showing the mic beam choices as a grid or a list.
 */
public class SelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

	static final String TAG = "SbxConsole.SelectionCrystalVoiceMicBeamFragment";

	/**
	 * Window width in pixels, set by updateOrientation from DisplayMetrics and replaced by the
	 * configuration's dp width converted to pixels when that is reported.
	 */
	public int screenWidth;

	public int screenHeight;

	/**
	 * Grid columns: 3 on tablets (smallest width 600dp or more), 2 otherwise; padToColumnCount
	 * divides by it, so it must stay above zero.
	 */
	private int columnCount = 2; // default

	/**
	 * Width in pixels of one grid card, recomputed in onActivityCreated; 158 is only the value
	 * before that runs.
	 */
	int itemWidth = 158;

	/**
	 * Grid cell index where the two quote cells start; cells quoteIndex and quoteIndex+1 hold no
	 * card, and padToColumnCount moves it to the end of the last full row.
	 */
	int quoteIndex = 4;

    /**
     * Layout class chosen in onActivityCreated; with the defaults, exactly one of these three
     * flags is true after it runs.
     */
    private boolean isTabletLandscape = false;

    private boolean isTabletPortrait  = false;

	private boolean isPhoneLayout = true;

	/**
	 * Simulated context
	 */
	public Context context = null;

	/**
	 * Set once the initial selection has been applied
	 */
	private boolean isReady = false;

	/**
	 * Activity with side panels
	 */
	private boolean hasSidePanels = true;

	/**
	 * Whether this fragment is provided by host activity or
	 * manually created by service.
	 */
	boolean hostedByActivity = true;

	/**
	 * Holder for rootView when being used a simulated fragment.
	 */
	private View rootView = null;

	// number of selectable cards
	int itemCount = 0;

	int lastIndex = 0;

	/**
	 * Index of the checked card in card (list) order, never in grid cell order; pass it through
	 * toGridPosition before using it on the grid.
	 */
	int selectedPosition = 0;

	/**
	 * Last dim state applied by updateDimState; starts true to match undimmed views, so the first
	 * call touches them only if the state is false.
	 */
	private boolean listsEnabled = true;

	/**
	 * Pairs onResume with onPause so refreshReceiver is registered once and unregistered only when
	 * registered; unregistering an unregistered receiver throws.
	 */
	private boolean isReceiverRegistered = false;

	/**
	 * Optional coordinator told about each applied selection in onItemClick.
	 */
	private Fragment parentFragment = null;

	/**
	 * Set in onCreate when the configuration looks like a 480x640dp window smaller than the
	 * display; makes onActivityCreated size cards from the parent's width.
	 */
	private boolean isMultiWindow = false;

	private boolean isFirstLoad   = true;

	private boolean isRestored    = false;

	/**
	 * Handle refresh
	 */
	boolean isRefreshing = false;

	/**
	 * -1 until updateOrientation runs, then ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT; any
	 * other configuration value is stored as portrait.
	 */
	private int orientation = -1;

    private Menu optionsMenu = null;

	private View offView = null;

	private GridView gridView = null;

	private ListView listView = null;

	private SelectionGridAdapter gridAdapter =null;

	private SelectionSimpleAdapter listAdapter = null;

	/**
	 * Registered only between onResume and onPause.
	 */
	private BroadcastReceiver refreshReceiver = new SelectionRefreshReceiver(this);

	/**
	 * Carries the periodic refresh message 1; onStop and onDestroy remove messages 0 to 3 from it.
	 */
	public final Handler refreshHandler = new SelectionRefreshHandler(this);

	/**
	 * Maps a card index to its grid cell by skipping the two quote cells: with quoteIndex 4, cards
	 * 0-3 keep their index and card 5 becomes cell 7. Without a grid the index is returned
	 * unchanged, since the list keeps its quote text in a footer.
	 */
	private int toGridPosition(int position) {
		if (gridView != null) {
			if (position >= quoteIndex) {
				// add first quote card
				position += 2;
			}
		}
		return position;
	}

	/**
	 * Returns the activity when hosted, otherwise the context given to setHost; in hand-driven
	 * mode it is null before setHost and after onDestroy.
	 */
	final Context getHostContext() {
		return (hostedByActivity) ? getActivity() : context;
	}

	/**
	 * Inverse of toGridPosition for grid cells: with quoteIndex 4, cell 7 gives card 5; cells 4
	 * and 5 (the quotes), a negative cell, or a cell below quoteIndex that is not below
	 * OmniFocusCards.getCount() fall back to selectedPosition.
	 */
	private int fromGridPosition(int position) {

		if (gridView != null) {
			if (position >= quoteIndex + 2) {
				// account for 2 quotes cards
				position -= 2;
			} else if (position >= quoteIndex && position <= quoteIndex + 1) {
				position = selectedPosition;
			} else if (position < 0 || position >= OmniFocusCards.getCount()){
				position = selectedPosition;
			}
		}

		return position;
	}

	/**
	 * Records the orientation and the window size in pixels, first from DisplayMetrics and then,
	 * where the configuration reports dp sizes, from those converted and rounded: 360dp at density
	 * 3.0 gives (int)(1080 + 0.5) = 1080.
	 */
	private void updateOrientation() {
		Configuration config = getHostContext().getResources().getConfiguration();

		// Only logs; the values below are refreshed either way.
		if (orientation == config.orientation) {
			SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
		}

		DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
		int sw = displayMetrics.widthPixels;
		int sh = displayMetrics.heightPixels;

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = config.orientation;
			screenWidth = sw;
			screenHeight = sh;
		} else {
			SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			screenWidth = sw;
			screenHeight = sh;
		}

		// screenWidthDp and screenHeightDp exist only from HONEYCOMB_MR2, so older platforms keep
		// the DisplayMetrics size.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
			return;

		// A value of zero means the size is undefined; keep the pixel values then.
		if (config.screenWidthDp <= 0 || config.screenHeightDp <= 0)
			return;

		// Adding 0.5f before truncation rounds a positive size to the nearest pixel.
		screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, displayMetrics) + 0.5f);
		screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, displayMetrics) + 0.5f);
		SbxLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
	}

	/**
	 * Rounds count up to a full row, stores it as quoteIndex so the quote cells begin on a new
	 * row, and returns that plus one. With 2 columns, count 5 gives quoteIndex 2 - 1 + 5 = 6 and
	 * returns 7; count 4 gives quoteIndex 4 and returns 5.
	 */
	final int padToColumnCount(int count) {

		// get next multiple of column count >= count
		if ((count % columnCount) == 0) {
			quoteIndex = count;
			return quoteIndex + 1;
		}

		quoteIndex = columnCount - (count % columnCount) + count;
		return quoteIndex + 1;
	}

	/**
	 * listsEnabled follows ConsoleState.voiceFocusEnabled while DeviceControl reports a connection
	 * and is true otherwise. Views change only when the value flips: dimmed to alpha 0.1 with
	 * offView shown, or restored to alpha 1 with offView hidden.
	 */
	final void updateDimState() {

		boolean lastEnabled = listsEnabled;

		if (DeviceControl.isConnected()) {
			listsEnabled = ConsoleState.voiceFocusEnabled;
		} else {
			listsEnabled = true;
		}

		if (listsEnabled != lastEnabled) {

			if (listsEnabled) {
				if (gridView != null) gridView.setAlpha(1.0f);
				if (listView != null) listView.setAlpha(1.0f);
				if (offView != null) offView.setVisibility(View.GONE);
			} else {
				if (gridView != null) gridView.setAlpha(0.1f);
				if (listView != null) listView.setAlpha(0.1f);
				if (offView != null) offView.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * Re-reads the current card index from OmniFocusCards.findStateIndex and checks it on both
	 * views, through toGridPosition for the grid only. It sets the check mark without going
	 * through onItemClick, so no state is applied or tracked; exceptions from setItemChecked are
	 * printed and ignored.
	 */
	final void applySelection() {
		int i = OmniFocusCards.findStateIndex(getHostContext(), 0);

		if (gridView != null) {
			try {
				selectedPosition = i;
				gridView.setItemChecked(toGridPosition(selectedPosition), true);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		if (listView != null) {
			try {
				selectedPosition = i;
				listView.setItemChecked(selectedPosition, true);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Only MainSpeakerFragment and MainCrystalVoiceFragment parents are acted on in onItemClick.
	 */
	public void setParentFragment(Fragment f) {
		parentFragment = f;
	}

	/**
	 * Must be called before onCreate for a hand-driven instance, because onCreate already reads
	 * resources through getHostContext. When not hosted, simulatedHost must be a Service for the
	 * analytics cast in onItemClick.
	 */
	public void setHost(boolean addedByActivity, Context simulatedHost) {
		hostedByActivity = addedByActivity;
		if (hostedByActivity) {
			context = null;
		} else {
			context = simulatedHost;
		}
	}

	/**
	 * Needs onCreateView to have run. The start index comes from the saved "position" when
	 * restoring, otherwise from OmniFocusCards.findStateIndex.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onActivityCreated]");

		// initialize fragment
		if (hostedByActivity) {
			// super is called only when hosted; the same guard is used in onCreate, onStart,
			// onResume, onPause, onStop and onDestroy.
			super.onActivityCreated(savedInstanceState);
		}

		// Device control and card states are loaded before any card index is looked up below.
		DeviceControl.init(getHostContext());

		// setup states
		DeviceManager.loadAllCards(getHostContext());

		// check flags
		if (hostedByActivity) {

			// smallestScreenWidthDp needs HONEYCOMB_MR2; on older platforms the three flags keep
			// their current values.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				// check for tablet layouts by smallest screen width
				isTabletLandscape = false;
				isTabletPortrait = false;
				isPhoneLayout = false;
				Configuration config = getHostContext().getResources().getConfiguration();
				// 600dp or more counts as a tablet, and the orientation then picks portrait or
				// landscape.
				if (config.smallestScreenWidthDp >= 600) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						isTabletPortrait = true;
					} else {
						isTabletLandscape = true;
					}
				} else {
					isPhoneLayout = true;
				}
			}

			final View panelDetails1 = getActivity().findViewById(R.id.selection_fragment1);
			final View panelDetails2 = getActivity().findViewById(R.id.selection_fragment2);
			// True when either side panel view exists and is visible.
			hasSidePanels = (panelDetails1 != null && panelDetails1.getVisibility() == View.VISIBLE) || (panelDetails2 != null && panelDetails2.getVisibility() == View.VISIBLE);

		} else {
			// A hand-driven instance always uses the phone layout without side panels.
			isTabletLandscape = false;
			isTabletPortrait  = false;
			isPhoneLayout = true;
			hasSidePanels = false;
		}

		int position = 0;
		int itemTop = 0;
		int top = 0;

		// Restored state wins over the current device state for the start index.
		if (savedInstanceState != null) {
			isFirstLoad = false;
			isRestored = true;
			position = savedInstanceState.getInt("position", 0);
			top  = savedInstanceState.getInt("top", 0);
			itemTop  = savedInstanceState.getInt("itemtop", 0);
		} else {
			isFirstLoad = true;
			isRestored = false;
			position = OmniFocusCards.findStateIndex(getHostContext(), 0);
		}


		if (hostedByActivity) {
			// Either view may be absent from the layout; each later step checks for null.
			gridView = (GridView)getView().findViewById(R.id.selectiongrid);
			listView = (ListView)getView().findViewById(R.id.selectionlist);
			offView = getView().findViewById(R.id.selection_off);
		} else {
			// In hand-driven mode lookups go through the container given to onCreateView, so the
			// inflated views must be reachable from it by now.
			gridView = (GridView)rootView.findViewById(R.id.selectiongrid);
			listView = (ListView)rootView.findViewById(R.id.selectionlist);
			offView = rootView.findViewById(R.id.selection_off);
		}

		if (gridView != null) gridView.setFadingEdgeLength(0);
		if (listView != null) listView.setFadingEdgeLength(0);

		// The shared Utils.displayMetrics is set only when still null, so an earlier value is
		// kept.
		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
		}

        // auto-fill effects
        if (gridView != null) {

            // Calculate the number of columns of the grid
            if (isTabletLandscape) {
                // Tablet layouts use 3 columns, phones 2.
                columnCount = 3;
            } else if (isTabletPortrait) {
                columnCount = 3;
            } else {
                columnCount = 2;
            }

            gridView.setNumColumns(columnCount);

            // Calculate item cell size
            int gridWidth = gridView.getWidth();

            try {
                View parentView = gridView;
                while (gridWidth <= 0 && parentView != null && parentView.getParent() instanceof View) {
                    parentView = (View)parentView.getParent();
                    if (parentView != null)
                        gridWidth = parentView.getWidth();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Fallback when no ancestor is measured yet: the screen width, less the left panel on
            // tablet landscape, or 360dp when not hosted.
            if (gridWidth <= 0) {

                if (hostedByActivity) {
                    if (isTabletLandscape) {
                        gridWidth = this.screenWidth - getHostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
                    } else if (isTabletPortrait) {
                        gridWidth = this.screenWidth;
                    } else {
                        gridWidth = this.screenWidth;
                    }
                } else {
                    gridWidth = (int)Utils.dpToPx(360.0f);
                }

            }

            // Card width is the grid width less an equal margin on each side, split over the
            // columns; the margin is 5, 12, 50 or 80 dp by screen size. With gridWidth 1080 px, 2
            // columns and a 12dp margin that converts to 36 px: (1080 - 36 - 36) / 2 = 504.
            if (hostedByActivity) {
                if (isTabletLandscape) {
                    Configuration config = getHostContext().getResources().getConfiguration();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(80) - (int)Utils.dpToPx(80)) / columnCount;
                    } else {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(50) - (int)Utils.dpToPx(50)) / columnCount;
                    }
                } else if (isTabletPortrait) {
                    Configuration config = getHostContext().getResources().getConfiguration();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(80) - (int)Utils.dpToPx(80)) / columnCount;
                    } else {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(50) - (int)Utils.dpToPx(50)) / columnCount;
                    }
                } else {
                    Configuration config = getHostContext().getResources().getConfiguration();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 360) {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(12) - (int)Utils.dpToPx(12)) / columnCount;
                    } else {
                        itemWidth = (gridWidth - (int)Utils.dpToPx(5) - (int)Utils.dpToPx(5)) / columnCount;
                    }
                }
            } else {
                itemWidth = (gridWidth - (int)Utils.dpToPx(8) - (int)Utils.dpToPx(8)) / columnCount;
            }

            int columns = columnCount;
            int cols = columns;
            int width = itemWidth;

            // The grid is set up as one column cols*width wide with a negative horizontal spacing
            // of width*(cols-1), and the left padding centres that block. With gridWidth 1080,
            // cols 2, width 504: padding (1080 - 1008) / 2 = 36, spacing -504, column width 1008.
            int padding = (gridWidth - (cols * width)) /  2;
            gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
            gridView.setHorizontalSpacing(-1 * (0 + (width * (cols - 1))));
            gridView.setColumnWidth(width * cols);

            // In multi-window the width is re-read from the nearest measured parent and converted
            // to dp; 800dp or more gives 200dp cards, 400dp or more 180dp, and a smaller window
            // keeps the width above. The padding, spacing and column width steps then rerun with
            // it.
            if (isMultiWindow) {

                try {

                    int screenDp;

                    View parentView = gridView;
                    while (parentView != null && parentView.getParent() instanceof View) {
                        parentView = (View)parentView.getParent();
                        if (parentView == null) {
                            break;
                        }
                        int w = parentView.getWidth();
                        if (w > 0) {
                            gridWidth = w;
                            break;
                        }
                    }

                    // Integer conversion to dp: 1200 px at density 2.0 gives 600dp, which picks
                    // 180dp cards.
                    screenDp = (int)(gridWidth / getHostContext().getResources().getDisplayMetrics().density);
                    SbxLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + screenDp);
                    if (screenDp >= 800) {
                        width = (int)Utils.dpToPx(200);
                    } else if (screenDp >= 400) {
                        width = (int)Utils.dpToPx(180);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                cols = columns;
                padding = (gridWidth - (cols * width)) /  2;
                gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing(-1 * (0 + (width * (cols - 1))));
                gridView.setColumnWidth(width * cols);

                itemWidth = width;

            }

            // clamp item width to the allowed range
            if (itemWidth < (int)Utils.dpToPx(138) || itemWidth > (int)Utils.dpToPx(188)) {

                if (itemWidth < (int)Utils.dpToPx(138)) {
                    width = (int)Utils.dpToPx(138);
                } else if (itemWidth > (int)Utils.dpToPx(188)) {
                    width = (int)Utils.dpToPx(188);
                }

                cols = columns;
                padding = (gridWidth - (cols * width)) /  2;
                gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                gridView.setHorizontalSpacing(-1 * (0 + (width * (cols - 1))));
                gridView.setColumnWidth(width * cols);

                itemWidth = width;

            }

            gridView.setOnItemClickListener(SelectionFragment.this);
            // itemCount is refreshed from OmniFocusCards.getCount() right before each adapter is
            // built from this fragment.
            itemCount = OmniFocusCards.getCount();
            gridView.setAdapter(gridAdapter = new SelectionGridAdapter(SelectionFragment.this));

        }

        if (listView != null) {
            LayoutInflater inflater = (LayoutInflater)getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // In the list the quote text is a footer rather than inline cells, so list positions
            // equal card indexes.
            View listFooterView = inflater.inflate(R.layout.selection_list_quotes, listView, false);
            if (listFooterView != null)
            {
                TextView txtSubtitle = (TextView)listFooterView.findViewById(R.id.quote_title);
                TextView txtText     = (TextView)listFooterView.findViewById(R.id.quote_description);
                if (txtSubtitle != null) {
                    txtSubtitle.setText(getHostContext().getResources().getString(R.string.mic_beam));
                }
                if (txtText != null) {
                    txtText.setText(getHostContext().getResources().getString(R.string.voice_voicefocus_description));
                }
                // Added before setAdapter, which older platforms require, and marked not
                // selectable so it can't be checked.
                listView.addFooterView(listFooterView, null, false);
            }

            listView.setOnItemClickListener(SelectionFragment.this);
            itemCount = OmniFocusCards.getCount();
            listView.setAdapter(listAdapter = new SelectionSimpleAdapter(SelectionFragment.this));
        }

        // set current effect
        selectedPosition = position;

        if (gridView != null) {

            // Scrolls to the card only when it lies past the first row.
            if (position > columnCount - 1) {
                gridView.setSelection(toGridPosition(position));
            }
            gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // A null view marks a synthetic click; with isReady still false it only checks the
            // cell and applies no state.
            onItemClick(gridView, null, toGridPosition(position), 0);
        }

        if (listView != null) {
            // scroll current item into view
            if (position > 0)
                listView.setSelection(position);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // When both views exist and the grid call kept the same index, isReady is already true
            // and this call returns at its first check.
            onItemClick(listView, null, position, 0);
        }

        updateDimState();

        // From here on, clicks apply state.
        isReady = true;
        isFirstLoad = false;
        isRestored = false;
	}

	@Override
	public void onAttach(Activity activity) {
		SbxLog.logVerbose(TAG, "[onAttach]");
		// attach to host activity
		super.onAttach(activity);
	}

	/**
	 * Only refreshes orientation and screen size; the grid keeps the columns and widths computed
	 * in onActivityCreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);

		updateOrientation();
	}

	/**
	 * No item is handled; returning false leaves the event to other handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SbxLog.logVerbose(TAG, "[onContextItemSelected]");
		// context menu selected
		if (item != null)
		{
			switch (item.getItemId())
			{
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * Resets isReady and detects multi-window before any view exists, so getHostContext must
	 * already return a context here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreate]");
		// create fragment
		if (hostedByActivity) {
			super.onCreate(savedInstanceState);
		}

		// determine screen size
		isReady = false;

		isMultiWindow = false;

		DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
		int sw = metrics.widthPixels;
		int sh = metrics.heightPixels;

		SbxLog.logDebug(TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
		Configuration config = getHostContext().getResources().getConfiguration();
		int smw = TypedValue.complexToDimensionPixelSize(config.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
		int smh = TypedValue.complexToDimensionPixelSize(config.screenHeightDp, getHostContext().getResources().getDisplayMetrics());

		SbxLog.logDebug(TAG, "[onCreate] " + "sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);

		// The multi-window guess needs a configuration of exactly 480x640dp whose converted sizes
		// smw and smh are both below the display's pixel size.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp == 480 && config.screenHeightDp == 640) {
				if (smw < sw && smh < sh) {
					// this could be multiwindow
					SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
					isMultiWindow = true;
				}
			}
		}

		// Fills screenWidth and screenHeight, which onActivityCreated uses when the grid has no
		// measured width.
		updateOrientation(); // to be sure

		SbxLog.logDebug(TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
	}

	/**
	 * Only checks its input: a menuInfo that is not an AdapterContextMenuInfo, or a null view, is
	 * logged and the method returns; no items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
		// context menu creation
		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			if (v == null)
			{
				SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
				return;
			}
		}
		catch (ClassCastException e)
		{
			SbxLog.logError(TAG, "bad menuInfo", e);
			return;
		}

	}

	/**
	 * Inflates the menu and runs onPrepareOptionsMenu on it right away.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.sbxeffectsmenu, menu);
        optionsMenu = menu;
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
	}

	/**
	 * Hosted instances inflate the fragment layout; hand-driven ones inflate a separate layout and
	 * keep container as rootView for the lookups in onActivityCreated. The returned view is not
	 * attached to container here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreateView]");
		// view creation

		View fragmentRoot = null;
		if (hostedByActivity) {
			this.rootView = null;
			// create from xml
			fragmentRoot = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
		} else {
			this.rootView = container;
			fragmentRoot = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);

		}
		return fragmentRoot;
	}

	/**
	 * Removes pending refresh messages, detaches both adapters and drops the view and context
	 * references; in hand-driven mode getHostContext returns null afterwards.
	 */
	@Override
	public void onDestroy() {

		if (refreshHandler != null) {
			// Messages 0 to 3 are removed, which covers the refresh message 1.
			for (int i = 0; i < 4; i++)
				refreshHandler.removeMessages(i);
		}
		if (gridView != null) {
			gridView.setAdapter(null);
		}
		gridAdapter = null;
		if (listView != null) {
			listView.setAdapter(null);
		}
		listAdapter = null;
		rootView = null;
		context = null;

		SbxLog.logVerbose(TAG, "[onDestroy]");
		// destroy fragment
        if (hostedByActivity) {
		    super.onDestroy();
        }
	}

	@Override
	public void onDestroyView() {
		SbxLog.logVerbose(TAG, "[onDestroyView]");
		// destroy view
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		SbxLog.logVerbose(TAG, "[onDetach]");
		// detach from activity
		super.onDetach();
	}

	/**
	 * Shared by grid and list; position is a grid cell for the grid and a card index for the list,
	 * and a null view means a synthetic call from onActivityCreated. After startup, out-of-range
	 * or quote cells are refused by re-checking the old cell; during startup they become position
	 * 0. Once isReady, the card's state is applied, tracked and the parent told; the first call
	 * only sets isReady.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		int lastPosition = selectedPosition;

        boolean wasClick = ( v != null );

		if (gridView != null && parent == gridView) {

            // Re-selecting the checked cell does nothing once ready.
            if (position == toGridPosition(selectedPosition) && isReady) {
				// ignore
				return;
			}

			// While DeviceManager reports animation, a real tap is undone by re-checking the old
			// cell and animateBottomBar runs instead; a synthetic call goes on.
			if (DeviceManager.isAnimating()) {
                // ignore if busy with reordering
			    if (wasClick) {
					gridView.setItemChecked(toGridPosition(selectedPosition), true);
                    DeviceManager.animateBottomBar(getHostContext());
                    return;
                }
            }

			int count = 0;
			try {
				// If the adapter is missing the exception is printed, count stays 0 and every
				// position counts as out of range.
				count = gridView.getAdapter().getCount();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (position < 0 || position >= count) {
				if (!isReady) {
					// allow auto-select on startup
					position = 0;
				} else {
					gridView.setItemChecked(toGridPosition(selectedPosition), true);
					return;
				}
			}

			// Cells quoteIndex and quoteIndex+1 are quote cells, not cards.
			if ((position >= quoteIndex && position <= quoteIndex + 1)) {
				if (!isReady) {
					// allow auto-select on startup
					position = 0;
				} else {
					gridView.setItemChecked(toGridPosition(selectedPosition), true);
					return;
				}
			}

            if (wasClick) {
                // Turns the cell back into a card index, then checks the card's cell again: with
                // quoteIndex 4, cell 7 gives card 5 and re-checks cell 7.
                selectedPosition = fromGridPosition(position);
                gridView.setItemChecked(toGridPosition(selectedPosition), true);
            } else {
                // redundant, but for emphasis
                selectedPosition = fromGridPosition(position);
                gridView.setItemChecked(toGridPosition(selectedPosition), true);
			}

		} else if (listView != null && parent == listView) {

            if (position == selectedPosition && isReady) {
				// ignore
				return;
			}

			if (DeviceManager.isAnimating()) {
                if (wasClick) {
                    // ignore if busy with reordering
                    listView.setItemChecked(selectedPosition, true);
                    DeviceManager.animateBottomBar(getHostContext());
                    return;
                }
			}

			int count = 0;
			try {
				count = listView.getAdapter().getCount();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Same range rule as the grid; the footer is included in the adapter count.
			if (position < 0 || position >= count) {
				if (!isReady) {
					// allow auto-select on startup
					position = 0;
				} else {
					listView.setItemChecked(selectedPosition, true);
					return;
				}
			}


            if (wasClick) {
				selectedPosition = position;
				listView.setItemChecked(selectedPosition, true);
            } else {
                // redundant, but for emphasis
                // can happen during startup
				selectedPosition = position;
				listView.setItemChecked(selectedPosition, true);
            }

		}

        // Skipped on the startup call; isReady becomes true at the end either way.
        if (isReady) {

			try {
				// Apply omnifocus selection
				String omniFocusState = OmniFocusCards.states.get(selectedPosition);
				OmniFocusCards.applyOmniFocusState(getHostContext(), omniFocusState);
                // applyFocusFlag runs for any id of zero or more; a negative id applies only the
                // state.
                if (id >= 0) {
					OmniFocusCards.applyFocusFlag(getHostContext(), omniFocusState);
				}

				try {
					String selectedLabel = OmniFocusCards.labels.get(selectedPosition);
                    if (hostedByActivity) {
						AnalyticsUtils.trackMicBeam((SbxApplication) getActivity().getApplication(), selectedLabel);
                    } else {
						// Hand-driven mode needs context to be a Service; any other type throws
						// ClassCastException, caught below.
						AnalyticsUtils.trackMicBeam((SbxApplication) ((Service)context).getApplication(), selectedLabel);
                    }
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

            try {
				// Coordinator
				if (parentFragment != null) {
					// Notifies the parent with a method that depends on its type; other parent
					// types are not told.
					if (parentFragment instanceof MainSpeakerFragment) {
						((MainSpeakerFragment) parentFragment).onChildAttached(this);
					} else if (parentFragment instanceof MainCrystalVoiceFragment) {
						((MainCrystalVoiceFragment) parentFragment).onChildFragmentAdded(this);
					}
                }

			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }

        isReady = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		SbxLog.logVerbose(TAG, "[onPause]");
		// suspend fragment
		if (hostedByActivity) {
			super.onPause();
		}
		// Unregisters only if onResume registered it, then clears the flag.
		if (isReceiverRegistered) {
			getHostContext().unregisterReceiver(refreshReceiver);
			isReceiverRegistered = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		SbxLog.logVerbose(TAG, "[onResume]");
		// resume fragment
		if (hostedByActivity) {
			super.onResume();
		}

		// Listens for REFRESH_VIEW only while resumed; the flag keeps a second onResume from
		// registering twice.
		if (!isReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
			getHostContext().registerReceiver(refreshReceiver, filter);
			isReceiverRegistered = true;
		}
	}

	// save current scroll position
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the card index and scroll anchor; when both views exist the list's "top" and
		// "itemtop" overwrite the grid's, and "itemtop" is written only if a child is laid out.
		outState.putInt("position", selectedPosition);

		if (gridView != null) {
			outState.putInt("top", gridView.getFirstVisiblePosition());
			View item = gridView.getChildAt(0);
			if (item != null) {
				outState.putInt("itemtop", item.getTop());
			}
		}

		if (listView != null) {
			outState.putInt("top", listView.getFirstVisiblePosition());
			// scroll for item
			View item = listView.getChildAt(0);
			if (item != null) {
				outState.putInt("itemtop", item.getTop());
			}
		}

		SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
		// save state
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		SbxLog.logVerbose(TAG, "[onStart]");
		// start fragment
		if (hostedByActivity) {
			super.onStart();
		}
	}

	@Override
	public void onStop() {
		SbxLog.logVerbose(TAG, "[onStop]");
		// stop fragment
		if (hostedByActivity) {
			super.onStop();
		}

		// Stops the periodic refresh, which otherwise reschedules itself while isRefreshing is
		// true.
		if (refreshHandler != null) {
			for (int i = 0; i < 4; i++)
				refreshHandler.removeMessages(i);
		}
	}


}
