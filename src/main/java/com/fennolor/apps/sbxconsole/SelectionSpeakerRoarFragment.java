/*
 * Shows the RoarCards entries as a single-choice GridView or ListView, whichever the inflated
 * layout contains, and applies the picked card. It can run inside an Activity or under a Service;
 * setHostMode must run before onCreate, because hostContext() then returns fallbackContext.
 * onCreate measures the window and detects multiwindow mode. onActivityCreated finds the views,
 * sizes the grid columns and binds the adapters, then selects the starting index through
 * onItemClick. Later taps go through onItemClick too, which enables and applies the card and
 * notifies the target fragment. Refreshes come through a receiver active between onResume and
 * onPause, and through a handler whose message codes 0 to 3 are cleared on stop and destroy.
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
 * The fragment is its own click listener for both the grid and the list, so onItemClick tells them
 * apart by comparing the parent view.
 */
public class SelectionSpeakerRoarFragment extends Fragment implements AdapterView.OnItemClickListener
{
	// window size in pixels
	public int windowWidth, windowHeight;
	/**
	 * Set in onActivityCreated to 3 for tablets and 2 otherwise. It drives the grid column maths
	 * and roundToColumns, and it is never zero.
	 */
	private int numColumns      	   		= 2;
	/**
	 * Width of one visible cell in pixels. onActivityCreated recomputes it whenever a grid exists.
	 */
	int columnWidth              			= 158;
	/**
	 * The grid adapter index where two non-selectable cells begin. toAdapterPosition and
	 * toModelPosition shift positions by 2 around it.
	 */
	int separatorPosition					= 4; // position of non-selectable separator in grid adapter
	
	private boolean isTabletLandscape		= false;
	private boolean isTabletPortrait		= false;
	private boolean isPhone					= true;
	
	/**
	 * Read by hostContext() only when hostedInActivity is false. onDestroy clears it.
	 */
	public Context fallbackContext			= null; // set by setHostMode()
	
	/**
	 * Stays false until the first onItemClick finishes. While false, onItemClick does not skip a
	 * repeated position, maps invalid positions to 0, and neither applies the card nor notifies
	 * the target.
	 */
	private boolean selectionInitialized	= false;
	
	// flag for fragment in tablet mode
    private boolean panelsVisible 			= true; // can be false ONLY when hosted in activity
    
    // flag for fragment hosting (true = Activity, false = Service)
    boolean hostedInActivity				= true;
    
    // container view used when not hosted in an activity
    private View parentView					= null;
    
    // sound context descriptors
	int itemCount							= 0;
	int reservedCount						= 0;
	
	/**
	 * A model index without the separator offset. Grid calls convert it with toAdapterPosition,
	 * and it is saved under "position".
	 */
	int selectedPosition					= 0;
    
	// false while sound control is unavailable (lists are dimmed)
    private boolean listsOpaque  			= true;
    
	// flag to monitor register/unregister for event receiver and save some overhead 
	private boolean receiverRegistered		= false;
    
    // fragment notified about selection changes
    private Fragment targetFragment 		= null;
    
	// flag for Multiwindow window mode: requires special handling for column width calculation 
    private boolean multiWindowMode			= false;
    
    // flag for startup mode
    private boolean freshStart				= true;
    /**
     * freshStart and restoredFromState only describe the run of onActivityCreated; both are false
     * again when it returns.
     */
    private boolean restoredFromState		= false;
    boolean autoRefresh						= false;
    
    // flag for orientation changes
    private int orientation					= -1;

	// context menu for options
	private Menu optionsMenu 				= null;
	
	/**
	 * Shown while the lists are dimmed; hidden when they are opaque.
	 */
	private View selectionOffView			= null;
	
	private GridView gridView 				= null;
	private ListView listView 				= null;
	
	/**
	 * Both adapters are built with this fragment. onDestroy detaches and drops them.
	 */
	private SelectionSpeakerRoarGridAdapter   gridAdapter 	= null;
	private SelectionSpeakerRoarListAdapter   listAdapter 	= null;
	
	/**
	 * Registered only between onResume and onPause; receiverRegistered guards against registering
	 * or unregistering twice.
	 */
	private BroadcastReceiver refreshReceiver = new SelectionSpeakerRoarRefreshReceiver(this);
	
	// handler for delayed refresh of the selection
	public final Handler refreshHandler = new SelectionSpeakerRoarRefreshHandler(this);
	
	// apply separator displacement
	private int toAdapterPosition(int item) {
		// Only the grid carries separator cells, so list positions pass through unchanged. With
		// separatorPosition 4, model 3 stays 3, model 4 becomes 6 and model 5 becomes 7.
		if (gridView != null) {
			if (item >= separatorPosition) // skip past separators
				item += 2;
		}
		
		return item;
	}
	
	/**
	 * Returns getActivity() when hosted in an activity, otherwise the context given to
	 * setHostMode. In service mode it is null before setHostMode and after onDestroy.
	 */
	final Context hostContext()
	{
		return this.hostedInActivity ? getActivity() : fallbackContext;	 	
	}
	
	// remove separator displacement from adapter position
	private int toModelPosition(int item)
	{
		// With separatorPosition 4, adapter 7 maps to 5, and adapter 4 or 5 (the separator cells)
		// maps to the current selection. Below the separator, a position stays as it is unless it
		// is negative or not below RoarCards.getCount(), in which case it also falls back to
		// selectedPosition.
		if (gridView != null) {
			if (item >= separatorPosition + 2)
				item -= 2;
			else
			if (item >= separatorPosition &&
				item <= separatorPosition + 1)
				item = selectedPosition;
			else
			if (item < 0 || item >= RoarCards.getCount())
				item = selectedPosition;
		}
		return item;
	}

	// update orientation for current window
	private void updateOrientation()
	{
		Configuration config = hostContext().getResources().getConfiguration();

		// An unchanged orientation is only logged; the method still recomputes the window size.
		if (orientation == config.orientation) {
			SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[updateOrientation] unchanged.");
		}

		DisplayMetrics display = hostContext().getResources().getDisplayMetrics();
		int wd = display.widthPixels, ht = display.heightPixels;

		// Both branches store the same pixel size. Only the recorded orientation differs, and
		// anything not landscape is recorded as portrait.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			windowWidth = wd;
			windowHeight = ht;
		} else {
			SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			windowWidth = wd;
			windowHeight = ht;
		}
		
		// use reported size if available
		if (Build.VERSION.SDK_INT >= 13 &&
			config.screenWidthDp > 0 &&
			config.screenHeightDp > 0) {
			
			// Converts the configuration's dp size to pixels, rounded to nearest. For example,
			// 411dp at density 2.625 gives 1078.875 plus 0.5, truncated to 1079.
			windowWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									(float) config.screenWidthDp,
									display) + 0.5f);
			windowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									(float) config.screenHeightDp,
									display) + 0.5f);
			
			SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment",
							"[updateOrientation] sw" + config.smallestScreenWidthDp +
							" " + config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}
	
	/**
	 * Rounds item up to a multiple of numColumns, stores that as separatorPosition and returns one
	 * past it. With 2 columns, item 5 gives separatorPosition 6 and returns 7; item 4 gives 4 and
	 * returns 5; item 0 gives 0 and returns 1.
	 */
	final int roundToColumns(int item) {
		if ((item % numColumns) == 0)
			separatorPosition = item;
		else
			separatorPosition = (numColumns - (item % numColumns)) + item;
		
		return separatorPosition + 1; 
	}

	// update fragment views to visually reflect the availability of sound control 
	final void updateListAlpha()
	{
		// When connected, opacity follows ConsoleState.sbxEnabled; when disconnected the lists are
		// always opaque. Views are touched only when the value flips, so a first call that finds
		// them opaque changes nothing.
		boolean prev = listsOpaque;

		if (DeviceControl.isConnected())
			listsOpaque = ConsoleState.sbxEnabled;
		else
			listsOpaque = true;
		
		if (listsOpaque != prev) {
			if (listsOpaque) {
				if (gridView != null)
					gridView.setAlpha(1.0f);
				if (listView != null)
					listView.setAlpha(1.0f);
				if (selectionOffView != null)
					selectionOffView.setVisibility(View.GONE);
			} else {
				if (gridView != null)
					gridView.setAlpha(0.1f);
				if (listView != null)
					listView.setAlpha(0.1f);
				if (selectionOffView != null)
					selectionOffView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	final void restoreSelection()
	{
		// Re-checks the stored card's cell without calling onItemClick, so no card is applied and
		// the target is not notified. Failures are only printed.
		int position = RoarCards.findIndex(hostContext(), 0);
		
		if (gridView != null) {
			try {
				selectedPosition = position;
				gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		if (listView != null) {
			try {
				selectedPosition = position;
				listView.setItemChecked(selectedPosition, true);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	// sets the fragment to notify about selection changes
	public void setTarget(Fragment target)
	{
		targetFragment = target;
	}
			
	// Sets the flag to toggle between Activity or Service hosting
	public void setHostMode(boolean useActivity, Context serviceObject)
	{
		// In activity mode the service context is dropped, so hostContext() always resolves
		// through getActivity().
		this.hostedInActivity = useActivity;
		
		if (this.hostedInActivity)
			this.fallbackContext = null;
		else
			this.fallbackContext = serviceObject;
	}
	
	// Usual Android lifecycle for fragments
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onActivityCreated]");
		
		// In service mode the superclass callback is skipped here, as in the other lifecycle
		// methods.
		if (this.hostedInActivity) {
			super.onActivityCreated(savedInstanceState);
		}
		
		// Device control and the card list are loaded before RoarCards is queried below.
		DeviceControl.init(hostContext());
		DeviceManager.loadAllCards(hostContext());

		if (this.hostedInActivity) {
			// On API levels below 13 the three device flags keep their previous values (phone by
			// default). A smallest width of 600dp or more counts as a tablet.
			if (Build.VERSION.SDK_INT >= 13) {
				this.isTabletLandscape = false;
				this.isTabletPortrait = false;
				this.isPhone = false;
				
				Configuration config = hostContext().getResources().getConfiguration();
				if (config.smallestScreenWidthDp >= 600) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
						this.isTabletPortrait = true;		
					else
						this.isTabletLandscape = true;		
				}
				else {
					this.isPhone = true;
				}
			}
			
			// cache references to tablet mode container views
			View leftPanel = getActivity().findViewById(R.id.selection_fragment1);
			View rightPanel = getActivity().findViewById(R.id.selection_fragment2);
		
			// check for tablet mode and if panels are visible
			this.panelsVisible = (leftPanel != null && leftPanel.getVisibility() == View.VISIBLE)
								 ||
								 (rightPanel != null && rightPanel.getVisibility() == View.VISIBLE);
		}
		else {
			// Service hosting always uses the phone layout rules and no panels.
			this.isTabletLandscape = false;
			this.isTabletPortrait = false;
			this.isPhone = true;
			this.panelsVisible = false;
		}
			
		// check to see if it's starting up or restoring saved state
		int index;
		if (savedInstanceState != null) {
			freshStart = false;
			restoredFromState = true;
			
			index = savedInstanceState.getInt("position", 0);
			savedInstanceState.getInt("top", 0);
			savedInstanceState.getInt("itemtop", 0);
		}
		else {
			freshStart = true;
			restoredFromState = false;
			
			// On a fresh start, the starting index comes from RoarCards.findIndex rather than from
			// the saved bundle.
			index = RoarCards.findIndex(this.hostContext(), 0);			
		}

		if (hostedInActivity) {
			// Activity mode searches the fragment's own view; service mode searches the container
			// stored by onCreateView. Either widget may be absent, and the grid and list are
			// handled independently.
			gridView = (GridView) getView().findViewById(R.id.selectiongrid);
			listView = (ListView) getView().findViewById(R.id.selectionlist);
			selectionOffView = (View) getView().findViewById(R.id.selection_off);
		}
		else {
			gridView = (GridView) parentView.findViewById(R.id.selectiongrid);
			listView = (ListView) parentView.findViewById(R.id.selectionlist);
			selectionOffView = (View) parentView.findViewById(R.id.selection_off);
		}
			
		if (gridView != null) gridView.setFadingEdgeLength(0);
		if (listView != null) listView.setFadingEdgeLength(0);

	// A shared static that is filled only once, from the host context's resources.
	if (Utils.displayMetrics == null)
		Utils.displayMetrics =
			this.hostContext().getResources().getDisplayMetrics();

		if (gridView != null) {
			// determine column count and set width to use
			if (isTabletLandscape) {
			// force 3 wide columns in landscape
                numColumns = 3;
			} else if (isTabletPortrait) {
				numColumns = 3;
			} else {
				numColumns = 2;
			}
			
			gridView.setNumColumns(numColumns);
					
			// getWidth() is 0 before layout, so this walks up the parents and uses the first
			// ancestor with a positive width.
			int widthUsed = gridView.getWidth();
	        if (widthUsed <= 0) {
	            try {
	                View parentView = gridView;
	                while (parentView != null && parentView.getParent() instanceof View) {
	                    parentView = (View) parentView.getParent();
	                    if (parentView != null) {
	                        int w = parentView.getWidth();
	                        if (w > 0) {
	                            widthUsed = w;
	                            break;
	                        }
	                    }
	                }
	            } catch (Exception x) {
	                x.printStackTrace();
	            }
	        }

			// Last-resort width. Tablet landscape subtracts the left panel dimension from
			// windowWidth, other activity layouts use windowWidth, and service mode uses 360dp.
			if (widthUsed <= 0) {
				widthUsed = hostedInActivity ?
						(isTabletLandscape ?
								windowWidth - 
								hostContext().getResources().
									getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width) :
							(isTabletPortrait ? windowWidth : windowWidth)) :
						 ((int)Utils.dpToPx(360f));
			}
			
			// width depends on device...
			if (hostedInActivity) {
                // Two side margins are subtracted before dividing by numColumns: 80dp each on
                // tablets of 720dp or more, 50dp on smaller tablets, 12dp on phones of 360dp or
                // more, 5dp on smaller phones, and 8dp in service mode. Example: a phone with
                // 1080px at density 3 gives (1080 - 36 - 36) / 2 = 504px.
                if (isTabletLandscape) {
                    Configuration config = hostContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720)
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(80)) -
                                ((int) Utils.dpToPx(80))) / numColumns;
                    else
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(50)) -
                                ((int) Utils.dpToPx(50))) / numColumns;
                } else if (isTabletPortrait) {
                    Configuration config = hostContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720)
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(80)) -
                                ((int) Utils.dpToPx(80))) / numColumns;
                    else
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(50)) -
                                ((int) Utils.dpToPx(50))) / numColumns;
                } else {
                    Configuration config = hostContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 360)
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(12)) -
                                ((int) Utils.dpToPx(12))) / numColumns;
                    else
                        columnWidth =
                                (widthUsed - ((int) Utils.dpToPx(5)) -
                                ((int) Utils.dpToPx(5))) / numColumns;
                }
			}
			else {
                columnWidth =
                        (widthUsed - ((int) Utils.dpToPx(8)) -
                        ((int) Utils.dpToPx(8))) / numColumns;
            }
            
			// Each grid column is numColumns*columnWidth wide and the spacing is minus
			// (numColumns-1)*columnWidth, so cells step by columnWidth. With 2 columns of 504px,
			// the column width is 1008, the spacing is -504, hs is (1080-1008)/2 = 36, and the
			// cells start at 36 and 540.
			int gridWidth = (numColumns * columnWidth);
			int hs = (widthUsed - gridWidth) / 2;

			// center the grid by padding the left side; columns overlap
			// through negative horizontal spacing
			gridView.setPadding(
					hs,
					gridView.getPaddingTop(),
					gridView.getPaddingRight(),
					gridView.getPaddingBottom());
			gridView.setHorizontalSpacing(((numColumns - 1) * columnWidth) * -1);
			gridView.setColumnWidth(numColumns * columnWidth);
			
			// use full view if multiwindow...
			if (multiWindowMode) {
		        try {
		            View parentView = gridView;
		            while (parentView != null && parentView.getParent() instanceof View) {
		                parentView = (View) parentView.getParent();
		                if (parentView != null) {
		                    int w = parentView.getWidth();
		                    if (w > 0) {
		                        widthUsed = w;
		                        break;
		                    }
		                }
		            }
		            
		            // convert from pixels to dp 
		            int width = (int)(widthUsed / hostContext().getResources().getDisplayMetrics().density);
		            
		            SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[onActivityCreated] MULTIWINDOW_APP w "+width);
		            
		            // set width to 200dp for wide size, 180dp for narrow size
		            columnWidth = width >= 800 ? (int)Utils.dpToPx(200) : (width >= 400 ? (int)Utils.dpToPx(180) : columnWidth);
		        } catch (Exception x) {
		            x.printStackTrace();
		        }
                    
		        gridWidth = (numColumns * columnWidth);
		        hs = (widthUsed - gridWidth) / 2;
		        
		        gridView.setPadding(hs,
		                            gridView.getPaddingTop(),
		                            gridView.getPaddingRight(),
		                            gridView.getPaddingBottom());
		        gridView.setHorizontalSpacing(((numColumns - 1) * columnWidth) * -1);
		        gridView.setColumnWidth(numColumns * columnWidth);
		    }
			
			// fixup in case of odd size: not too wide, not too narrow
			int maxWidth = (int) Utils.dpToPx(188);
			int minWidth = (int) Utils.dpToPx(138);
			if (columnWidth < minWidth || columnWidth > maxWidth) {
				columnWidth = (columnWidth < minWidth) ? minWidth :	(columnWidth > maxWidth) ? maxWidth : columnWidth;
			
				gridWidth = (numColumns * columnWidth);
				hs = (widthUsed - gridWidth) / 2;
				gridView.setPadding(hs,
									gridView.getPaddingTop(),
									gridView.getPaddingRight(),
									gridView.getPaddingBottom());
				gridView.setHorizontalSpacing(((numColumns - 1) * columnWidth) * -1);
				gridView.setColumnWidth(numColumns * columnWidth);
			}
			
			// setup callback for selection pick
			gridView.setOnItemClickListener(this);
			
			// retrieve card data and bind
			itemCount = RoarCards.getCount();
			// itemCount is filled before the adapter is built and attached.
			gridAdapter = new SelectionSpeakerRoarGridAdapter(this);
			gridView.setAdapter(gridAdapter);
		}
		
		if (listView != null) {
            // Inflated with the list as parent for layout parameters but not attached;
            // addFooterView then adds it as a row that cannot be selected.
            LayoutInflater inflater = (LayoutInflater) hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View labelView = inflater.inflate(R.layout.selection_list_quotes, listView, false);
            if (labelView != null) {
                // set content
                TextView textTitle = (TextView) labelView.findViewById(R.id.quote_title);
                TextView textQuote = (TextView) labelView.findViewById(R.id.quote_description);

                // populate
                if (textTitle != null)
                    textTitle.setText(hostContext().
                                    getResources().
                                    getString(R.string.roar));
                if (textQuote != null)
                    textQuote.setText(hostContext().
                                getResources().
                                getString(R.string.speaker_roar_description));

                // add the object to the list as a non-selectable footer
                listView.addFooterView(labelView, null, false);
            }

            // setup callback for selection pick
			listView.setOnItemClickListener(this);
			
			itemCount = RoarCards.getCount();
			listAdapter = new SelectionSpeakerRoarListAdapter(this);
			listView.setAdapter(listAdapter);
		}
		
		// Set before the programmatic click. Because selectionInitialized is still false, that
		// click is not skipped as a repeat and does not apply the card.
		selectedPosition = index;
		
		if (gridView != null) {
			// Scrolls only when the index lies beyond the first row (grid) or the first row
			// (list). The null view and id 0 mark the following click as programmatic, so the
			// animation check in onItemClick does not reject it.
			if (index > (numColumns - 1))
				gridView.setSelection(toAdapterPosition(index));
			gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			onItemClick(gridView, null, toAdapterPosition(index), 0);
		}
		
		if (listView != null) {
			if (index > 0)
				listView.setSelection(index);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			onItemClick(listView, null, index, 0);
		}

        // Runs after the views are bound, so the dim state reaches the new views.
        updateListAlpha();
		selectionInitialized = true;
        
		freshStart = false;
		restoredFromState = false;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onAttach]");

		super.onAttach(activity);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onConfigurationChanged]");
	
		super.onConfigurationChanged(newConfig);
		
		// Only the stored orientation and window size are refreshed; the column layout is
		// recomputed only in onActivityCreated.
		updateOrientation();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onContextItemSelected]");
		
        if (item != null) {
            item.getItemId();
        }
		
		// Returning false leaves the menu event to other handlers.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onCreate]");

		// Clears the state of any earlier creation before measuring again.
		if (this.hostedInActivity)
			super.onCreate(savedInstanceState);
		
		// reset selection state
		selectionInitialized = false;
		
		// reset flag
		multiWindowMode = false;
		
		DisplayMetrics display = hostContext().getResources().getDisplayMetrics();
		int widthUsed = display.widthPixels, heightUsed = display.heightPixels;

		SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[onCreate] metrics " + display.widthPixels + "x" + display.heightPixels);
			
		Configuration config = hostContext().getResources().getConfiguration();
		
		// Multiwindow is assumed only when the configuration reports exactly 480x640 dp, API 13 or
		// higher is present, and both converted sizes are smaller than the display's pixel size.
		int confWidth = TypedValue.complexToDimensionPixelSize(
							config.screenWidthDp,
					   		hostContext().getResources().getDisplayMetrics());
		int confHeight = TypedValue.complexToDimensionPixelSize(
							config.screenHeightDp,
							hostContext().getResources().getDisplayMetrics());
        SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[onCreate] " +
                    	"sw" + config.smallestScreenWidthDp + " " +
                    	config.screenWidthDp + "x" + config.screenHeightDp);
		
		// detect multiwindow mode
		if (Build.VERSION.SDK_INT >= 13 &&
		    config.screenWidthDp == 480 && config.screenHeightDp == 640 &&
			(confWidth < widthUsed && confHeight < heightUsed)) {
		    SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[onCreate] ### MULTIWINDOW_APP ###");
	
			multiWindowMode = true;
		}
		
		// determine orientation and window size
		updateOrientation();

		SbxLog.logDebug("SbxConsole.SelectionSpeakerRoarFragment","[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onCreateContextMenu]");
	
		// Every path leaves the menu empty. A menuInfo of the wrong type logs an error, a non-null
		// view returns quietly, and only a null view reaches the warning.
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (view != null)
				return;
		} catch (ClassCastException x) {
			SbxLog.logError("SbxConsole.SelectionSpeakerRoarFragment","bad menuInfo", x);
			return;
		}

		SbxLog.logWarning("SbxConsole.SelectionSpeakerRoarFragment","[onCreateContextMenu] invalid item.");
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    // Inflates the effects menu, keeps a reference to it and prepares it at once.
	    super.onCreateOptionsMenu(menu, null);
	    
		inflater.inflate(R.menu.sbxeffectsmenu, menu);
		
		optionsMenu = menu;
		
		if (optionsMenu != null) onPrepareOptionsMenu(optionsMenu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = null;

		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onCreateView]");
		
		// The two host modes inflate different layouts. Service mode keeps the container so that
		// onActivityCreated can find the widgets in it.
		if (this.hostedInActivity) {
			parentView = null;
			v = (View) inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
		}
		else {
			parentView = (View) container;
			v = (View) inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
		}
		
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		// Pending handler messages with codes 0 to 3 are dropped before the adapters are detached,
		// so none of them runs against a torn-down fragment.
		if (refreshHandler != null) {
			for (int i = 0; i < 4; i++)
    			refreshHandler.removeMessages(i);
		}
		
		// After this, hostContext() in service mode returns null.
		if (gridView != null) gridView.setAdapter(null);
		gridAdapter = null;

		if (listView != null) listView.setAdapter(null);
		listAdapter = null;
		
    	parentView	= null;
    	fallbackContext = null;
		
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onDestroy]");
		
		if (this.hostedInActivity)
			super.onDestroy();
	}
	
	@Override
	public void onDestroyView()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onDestroyView]");
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onDetach]");

		super.onDetach();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		int oldSelectedPosition = selectedPosition;
		
		if (gridView != null &&
			parent 		== gridView) {

			// After initialization, tapping the already-checked cell does nothing, so the card is
			// not reapplied.
			if (position == toAdapterPosition(selectedPosition) &&
				selectionInitialized) {
				return;
			}
			
			// While DeviceManager is animating, user taps (non-null view) are rejected: the old
			// check is restored and the bottom bar is animated. Programmatic calls are not
			// affected.
			if (DeviceManager.isAnimating() && v != null) {
				gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
				// ignore command, restore previous state
				DeviceManager.animateBottomBar(this.hostContext());
				return;
			}

			// If the adapter is missing, the exception is printed and itemCount stays 0, so every
			// position fails the range check below.
			int itemCount = 0;
				
			try {
				itemCount = gridView.getAdapter().getCount();
			}
			catch (Exception x) {
				x.printStackTrace();
			}
			
			// Before initialization, an invalid position falls back to 0 instead of being
			// rejected.
			if (position < 0 || position >= itemCount) {
				// ignore command, restore previous state
				if (selectionInitialized) {
					gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
					return;
				}
				else
					position = 0;
			}
			
			// Both separator cells are treated like an out-of-range position.
			if (position >= separatorPosition &&
				position <= separatorPosition + 1) {
				// ignore command, restore previous state
				if (selectionInitialized) {
					gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
					return;
				}
				else
					position = 0;
			}

			// A tap and a programmatic pick both update selectedPosition first and then check the
			// matching cell.
			if (v != null) {
				// The adapter position is normalised to a model index, then checked again through
				// toAdapterPosition, so the checked cell always matches selectedPosition. With
				// separatorPosition 4, adapter 7 becomes model 5 and cell 7 is checked.
				selectedPosition	= toModelPosition(position);
				gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
			}
			else {
				selectedPosition	= toModelPosition(position);
				gridView.setItemChecked(toAdapterPosition(selectedPosition), true);
			}
		}
		else
		if (listView != null &&
			parent 		== listView) {

			// List positions carry no separator offset and are used directly as model indexes.
			if (position == selectedPosition &&
				selectionInitialized) {
				return;
			}

			if (DeviceManager.isAnimating() && v != null) {
				listView.setItemChecked(selectedPosition, true);
				// ignore command, restore previous state
				DeviceManager.animateBottomBar(this.hostContext());
				return;
			}
            
			int itemCount = 0;
				
			try {
				// With a footer added, ListView.getAdapter() returns the wrapping adapter, so this
				// count includes the footer row.
				itemCount = listView.getAdapter().getCount();
			}
			catch (Exception x) {
				x.printStackTrace();
			}

			if (position < 0 || position >= itemCount) {
				// ignore command, restore previous state
				if (selectionInitialized) {
					listView.setItemChecked(selectedPosition, true);
					return;
				}
				else
					position = 0;
			}

			if (v != null) {				
				selectedPosition	= position;
				listView.setItemChecked(selectedPosition, true);
			}
			else {
				selectedPosition	= position;
				listView.setItemChecked(selectedPosition, true);
			}
		}

		// Enables the card keyed by selectedPosition and applies it only when id is non-negative,
		// then tracks its label. In service mode the application comes from the Service context. A
		// failed lookup skips enabling, applying and tracking, but the target is still notified,
		// because that runs in a separate try block.
		if (selectionInitialized) {
            try {
                String key = RoarCards.values.get(selectedPosition);

                RoarCards.setEnabled(hostContext(), key);
                
                if (id >= 0)
                    RoarCards.applyState(hostContext(), key);
                
                // log
                try {
                    String title = RoarCards.labels.get(selectedPosition);
                                
                    if (this.hostedInActivity)
                        AnalyticsUtils.trackRoar((SbxApplication)getActivity().getApplication(),title);
                    else
                        AnalyticsUtils.trackRoar((SbxApplication)((Service) fallbackContext).getApplication(),title);
                }
                catch (Throwable x) {
                    x.printStackTrace();
                } 
            }
            catch (Exception x) {
                x.printStackTrace();
            }
            
            try {
                // The target is notified according to its type; targets of any other type get no
                // call.
                if (targetFragment != null) {
                    if (targetFragment instanceof MainSpeakerFragment)
                    {
                        ((MainSpeakerFragment)targetFragment).onChildAttached(this);
                    }
                    else
                    if (targetFragment instanceof MainCrystalVoiceFragment)
                    {
                        ((MainCrystalVoiceFragment)targetFragment).onChildFragmentAdded(this);
                    }
                }
            }
            catch (Exception x) {
                x.printStackTrace();
            }
		}
        
		// From here on every call runs in initialized mode; only the first call, from
		// onActivityCreated, runs without it.
		selectionInitialized = true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // This fragment handles no options items of its own.
	    switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onPause()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onPause]");
		
		if (this.hostedInActivity)
			super.onPause();

		// Unregisters on pause and registers again on resume, so refresh broadcasts are received
		// only while the fragment is resumed.
		if (receiverRegistered) {
			hostContext().unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu)
    {
		super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public void onResume()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onResume]");
		
		if (this.hostedInActivity)
			super.onResume();

		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(); 
				
			// Only the view-refresh action is delivered to the receiver.
			filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
			hostContext().registerReceiver(refreshReceiver, filter);
			receiverRegistered = true;
		}	
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// If both widgets exist, the list's "top" and "itemtop" values overwrite the grid's.
		outState.putInt("position", selectedPosition);

		if (gridView != null) {
			outState.putInt("top", gridView.getFirstVisiblePosition());
			View item = gridView.getChildAt(0);
			if (item != null) outState.putInt("itemtop", item.getTop());
		}
		
		if (listView != null) {
			outState.putInt("top", listView.getFirstVisiblePosition());
			View item = listView.getChildAt(0);
			if (item != null) outState.putInt("itemtop", item.getTop());
		}
		
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onSaveInstanceState]");
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onStart]");
		
		if (this.hostedInActivity)
			super.onStart();
	}
	
	@Override
	public void onStop()
	{
		SbxLog.logVerbose("SbxConsole.SelectionSpeakerRoarFragment","[onStop]");
		
		if (this.hostedInActivity)
			super.onStop();

		// Clears the same message codes as onDestroy, so no queued refresh runs while the fragment
		// is stopped.
		if (refreshHandler != null) {
			for (int i = 0; i < 4; i++)
    			refreshHandler.removeMessages(i);
		}
	}
}
