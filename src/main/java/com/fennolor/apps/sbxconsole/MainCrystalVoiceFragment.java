/*
 * Shows the list of voice cards, tracks which card is checked, and applies a card's state when it
 * is picked after setup. Setup starts in onCreate, which measures the window through
 * updateOrientation. It continues in onActivityCreated, which initialises device control, loads
 * the cards, builds the adapter and restores or looks up the starting position. On tablets it then
 * selects that position through onItemClick before the first refreshListAdapter.
 * refreshListAdapter switches between the full card list and a one-item view as device and focus
 * state change. It runs again whenever BroadcastListener receives the refresh action, which is
 * registered in onResume and removed in onPause, and selections are reported through
 * MainCrystalVoiceFragmentListener.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorSet;
import android.annotation.TargetApi;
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
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

/**
 * Card list screen. It runs either as a normal fragment or hosted without an activity
 * (isFragmentMode false); in that case the lifecycle super calls are skipped and the context comes
 * from setHostMode.
 */
public class MainCrystalVoiceFragment extends Fragment implements OnItemClickListener {
	static final String TAG = "SbxConsole.MainCrystalVoiceFragment";
	/**
	 * Window size in pixels, set by updateOrientation from the display metrics and, on API 13 and
	 * later, from the configuration's dp size.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Layout flags set in onActivityCreated: a tablet has smallestScreenWidthDp of at least 600
	 * and is split by orientation, and host mode always counts as a phone. Tablets use
	 * single-choice selection with a checked row.
	 */
	boolean isLandscapeTablet = false;
	private boolean isPortraitTablet = false;
	private boolean isPhone = true;
	/**
	 * Set only in host mode by setHostMode; getHostContext returns it instead of the activity.
	 */
	public Context context = null;
	/**
	 * False until onActivityCreated finishes its first selection; while false, onItemClick falls
	 * back to row 0 instead of rejecting a bad position and applies no card state.
	 */
	private boolean initialized = false;
	private boolean hasSelectionPanes = true;
	boolean isFragmentMode  = true;
	private View rootView = null;
	/**
	 * itemCount is what the adapter shows; refreshCount grows each time the list is rebound.
	 */
	int itemCount = 0;
	int refreshCount = 0;
	/**
	 * Index of the checked card, carried across recreation through the position key in
	 * onSaveInstanceState.
	 */
	private int selectedPosition = 0;
	/**
	 * True for the full card list, false for the single-item view; refreshListAdapter rebuilds
	 * only when this flips.
	 */
	boolean showingList = true;
	/**
	 * Keeps the refresh receiver from being registered twice or unregistered when it was never
	 * registered.
	 */
	private boolean receiverRegistered = false;
	private boolean multiWindow = false;
	private boolean firstLoad = true;
    /**
     * True only while onActivityCreated restores from a saved bundle; it suppresses the layout
     * animation and the listener callback for the programmatic selection.
     */
    private boolean restoringState = false;
	/**
	 * -1 matches no Configuration orientation constant, so the first updateOrientation never logs
	 * unchanged.
	 */
	private int orientation = -1;
    private Menu optionsMenu = null;
	ListView listView = null; 
	CrystalVoiceCardAdapter adapter = null;
	/**
	 * The list's animation from the layout, kept so refreshListAdapter can set it back after a
	 * restore cleared it.
	 */
	private LayoutAnimationController layoutAnimation = null;
	@SuppressWarnings("unused")
	private AnimatorSet animatorSet = null;
	private int savedPosition = -1;
	public static final String[] titles = new String[]{
			"Titles 1" ,"Titles 2" ,"Titles 3" ,"Titles 4" ,"Titles 5" ,"Titles 6" ,"Titles 7" ,"Titles 8"
	} ;

    private MainCrystalVoiceFragmentListener listener = null;	
	
	/**
	 * Returns the activity in fragment mode, otherwise the context from setHostMode. It is
	 * null before attach and after onDestroy clears the field.
	 */
	final Context getHostContext() {
		return isFragmentMode ? getActivity() : context;
	}
	
	/**
	 * Created with the fragment but only registered between onResume and onPause.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastListener(this); 

	 /**
	  * Bound to the thread that constructs the fragment; onStop and onDestroy drop its pending
	  * messages.
	  */
	 public final Handler handler = new RefreshHandler(this);

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateOrientation() {
		Configuration config = getHostContext().getResources().getConfiguration();
		// Only logs here; the sizes below are still recomputed.
		if (orientation == config.orientation){
			SbxLog.logDebug(TAG, "[updateOrientation] unchanged.");
		}
		
		DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();

		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		
    	// Both branches copy width and height as given, whatever their order; only the stored
    	// orientation differs.
    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		SbxLog.logVerbose(TAG, "[updateOrientation] LANDSCAPE.");
    		orientation = Configuration.ORIENTATION_LANDSCAPE;
    		if (w > h){
    			screenWidth = w;
    			screenHeight = h;
    		} else {
    			screenWidth = w;
    			screenHeight = h;    			
    		}
    	} else {
    		SbxLog.logVerbose(TAG, "[updateOrientation] PORTRAIT.");
    		orientation = Configuration.ORIENTATION_PORTRAIT;
    		if (w > h){
    			screenWidth = w;
    			screenHeight = h;
    		} else {
    			screenWidth = w;
    			screenHeight = h;
    		}
    	}
    	
		// On API 13 and later the window's dp size replaces the pixel metrics, rounded to the
		// nearest pixel: 600 dp at density 2.0 gives 1200.5, stored as 1200.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp,metrics)+0.5f);
				screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp,metrics)+0.5f);
				SbxLog.logDebug(TAG, "[updateOrientation]"
						   + " sw" + config.smallestScreenWidthDp
						   + " " + config.screenWidthDp + "x" + config.screenHeightDp);
			}
		}
	}

	/**
	 * Rebuilds only when the show-list state flips. When DeviceControl is inactive the list is
	 * forced on. The adapter reads itemCount: the card count for the list, 1 for the single-item
	 * view.
	 */
	final void refreshListAdapter() {
		boolean wasShowingList = showingList;
		
		// Without a connected device the full list is always shown; with one, the voice focus
		// setting decides.
		if (DeviceControl.isConnected()) {
			showingList = ConsoleState.voiceFocusEnabled;
		} else {
			showingList = true;
		}

		// When the state has not changed nothing is rebound, so repeated broadcasts with the same
		// state do nothing.
		if (showingList != wasShowingList) {
			if (showingList) {
				if (listView != null) {
					// itemCount is set before notifying, so the rebind sees the new count.
					itemCount = CrystalVoiceCards.getCount();
					++refreshCount;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						listView.setAdapter(adapter = new CrystalVoiceCardAdapter(this));
					}
					// The saved animation is put back first; in fragment mode during a restore it
					// is cleared again so the restored list does not animate.
					if (layoutAnimation != null) {
				        listView.setLayoutAnimation(layoutAnimation);
				        if (isFragmentMode) {
					        if (restoringState) {
								listView.setLayoutAnimation(null);
					        } else {
						        listView.startLayoutAnimation();
					        }
					    } else {
					        listView.startLayoutAnimation();
					    }
					}					
					// Scroll to the top, then on tablets scroll back to and re-check the selected
					// card; position 0 needs no extra scroll.
					listView.setSelection(0);
					int posn = selectedPosition;
					if (isLandscapeTablet) {
						if (posn > 0) {
							listView.setSelection(posn);
						}
						listView.setItemChecked(posn, true);
					} else if (isPortraitTablet) {
						if (posn > 0) {
							listView.setSelection(posn);
						}
						listView.setItemChecked(posn, true);
					} 
				}
			} else {
				if (listView != null) {
					// The single-item view always has exactly one row and checks no card.
					itemCount = 1;
					++refreshCount;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else {
						listView.setAdapter(adapter = new CrystalVoiceCardAdapter(this));
					}
					if (layoutAnimation != null) {
				        listView.setLayoutAnimation(layoutAnimation);
				        if (isFragmentMode) {
					        if (restoringState) {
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

	public void setListener(MainCrystalVoiceFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * In host mode this must come before onCreate, which reads the window size through
	 * getHostContext; in fragment mode the passed context is ignored and the field cleared.
	 */
	public void setHostMode(boolean fragmentMode, Context context) {
		isFragmentMode = fragmentMode;
		if (isFragmentMode) {
			this.context = null;
		} else {
			this.context = context;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onActivityCreated(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onActivityCreated]");
		// In host mode there is no activity, so the Fragment super call is skipped.
		if (isFragmentMode) {
			super.onActivityCreated(savedInstanceState);
		}

		// Device control is initialised before the cards are loaded and counted below.
		DeviceControl.init(getHostContext());
		DeviceManager.loadAllCards(getHostContext());
		
		if (isFragmentMode) {
			// Before API 13 the three layout flags keep their previous values.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				isLandscapeTablet = isPortraitTablet = isPhone = false;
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
			View p1 = getActivity().findViewById(R.id.selection_fragment1); 
			View p2 = getActivity().findViewById(R.id.selection_fragment2); 
			// True if either selection pane exists in the activity layout and is visible.
			hasSelectionPanes = (p1 != null && p1.getVisibility() == View.VISIBLE)
							 || (p2 != null && p2.getVisibility() == View.VISIBLE); 
		} else {
			isLandscapeTablet = isPortraitTablet = false;
			isPhone = true;
			hasSelectionPanes = false;
		}

		int posn = 0;
		int top = 0;
		int hftop = 0;
		// Keys match onSaveInstanceState; itemtop is written only when a row was visible, so a
		// missing one reads as 0.
		if (savedInstanceState != null) {
			firstLoad = false;
			restoringState = true;
			posn = savedInstanceState.getInt("position", 0);
			top = savedInstanceState.getInt("top", 0);
			hftop = savedInstanceState.getInt("itemtop", 0);
		} else {
			firstLoad = true;
			restoringState = false;
			// A fresh start asks the card store which index to select, starting from 0.
			posn = CrystalVoiceCards.findStateIndex(getHostContext(), posn);
		}
		
		// In host mode the list is searched inside the container given to onCreateView, so the
		// inflated view must already have been added to it.
		if (isFragmentMode) {		
			listView = (ListView) getView().findViewById(R.id.mainlist);
		} else {
			listView = (ListView)rootView.findViewById(R.id.mainlist);
		}
		if (listView != null) {
			listView.setFadingEdgeLength(0);
		}
		
		// The shared metrics are filled only once, by whichever caller gets here first.
		if (Utils.displayMetrics == null) {
			Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
		}
		
		if (listView != null) {
			listView.setOnItemClickListener(this);
			itemCount = CrystalVoiceCards.getCount();
			listView.setAdapter((adapter = new CrystalVoiceCardAdapter(this)));

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				listView.setFriction(0.01f);
				listView.setVelocityScale(0.3f);
			}			
	        // The animation defined on the list in the layout is kept so refreshListAdapter can
	        // reuse it.
	        layoutAnimation = listView.getLayoutAnimation();
			if (isFragmentMode) {
		        if (restoringState) {
					listView.setLayoutAnimation(null);
		        } else {
			        listView.startLayoutAnimation();
		        }
		    } else {
		        listView.startLayoutAnimation();
		    }
		}

		// A position that holds no card steps back one: 3 becomes 2, and 0 becomes -1, which
		// onItemClick on tablets turns back into 0 because initialized is still false.
		if (!CrystalVoiceCards.isCardAt(posn)) {
			posn--;
		}
		selectedPosition = posn;

		if (listView != null) {
			// Tablets select the starting card through onItemClick with a null view; since
			// initialized is false no card state is applied, and during a restore the listener is
			// not called.
			if (isLandscapeTablet) {
				if (posn > 0) {
					listView.setSelection(posn);
				}
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				onItemClick(listView, null, posn, 0);
			} else if (isPortraitTablet) {
				if (posn > 0) {
					listView.setSelection(posn);
				}
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				onItemClick(listView, null, posn, 0);
			} else {
				// Phones only restore the scroll: the first visible row and its top offset.
				if (restoringState) {
					listView.setSelectionFromTop(top, hftop);
				}
			}
		}
		
		// Runs while restoringState is still set, so a device with voice focus off switches
		// straight to the single-item view without animating a restored screen.
		refreshListAdapter(); 
		initialized = true;
		firstLoad = false;
		// Cleared last, so later refreshes and clicks animate and report as normal.
		restoringState = false;
	}

	public void onAttach(Activity activity){
		SbxLog.logVerbose(TAG, "[onAttach]");
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			listener = (MainCrystalVoiceFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement MainCrystalVoiceFragmentListener");
		}
	}
	
	/**
	 * A selection panel applied a change: the cards are bound again to show it.
	 */
	public void onChildFragmentAdded(Fragment fragment) {
		++refreshCount;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		SbxLog.logVerbose(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
		// Only the window size is recomputed; the layout flags from onActivityCreated are not
		// updated here.
		updateOrientation();
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		SbxLog.logVerbose(TAG, "[onContextItemSelected]");
		// No item ids are handled, so this always returns false and the event goes on to other
		// handlers.
		if (item != null) {
			switch (item.getItemId()) {
			default:
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreate]");
		if (isFragmentMode) {
			super.onCreate(savedInstanceState);
		}		

		initialized = false;

		multiWindow = false;
		DisplayMetrics metrics = getHostContext().getResources().getDisplayMetrics();
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;
		SbxLog.logDebug(TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
		Configuration config = getHostContext().getResources().getConfiguration();
		int cw = TypedValue.complexToDimensionPixelSize(config.screenWidthDp,
												getHostContext().getResources().getDisplayMetrics());
		int ch = TypedValue.complexToDimensionPixelSize(config.screenHeightDp,
										getHostContext().getResources().getDisplayMetrics());
		SbxLog.logDebug(TAG, "[onCreate]"
				   + " sw" + config.smallestScreenWidthDp
				   + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		// multiWindow is set only when the configured size is exactly 480x640 dp and both
		// converted sizes are smaller than the display metrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp == 480 && config.screenHeightDp == 640 && cw < w && ch < h){
				SbxLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
				multiWindow = true;
			}
		}
		
		updateOrientation();
		
		SbxLog.logDebug(TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		SbxLog.logVerbose(TAG, "[onCreateContextMenu]");
		
		AdapterView.AdapterContextMenuInfo info;
		// The menu info and view are only checked; no items are added.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			SbxLog.logError(TAG, "bad menuInfo", e);
			return;
		}

		if (v == null) {
			SbxLog.logWarning(TAG, "[onCreateContextMenu] invalid item.");
			return;
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.sbxeffectsmenu, menu);
		optionsMenu = menu;
        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SbxLog.logVerbose(TAG, "[onCreateView]");
		// Host mode keeps the container for onActivityCreated; the inflated layout is not attached
		// here because attachToRoot is false.
		if (isFragmentMode) {
			rootView = null;
		} else {
			rootView = container;
		}
		
		return inflater.inflate(R.layout.main_speaker_fragment, container, false);
	}
	
	public void onDestroy() {
        if (handler != null) {
            // Drops pending handler messages with codes 0 to 3 so no refresh runs on a destroyed
            // screen.
            for (int i = 0; i < 4; ++i) {
                handler.removeMessages(i);
            }
        }

		// After this the adapter, listener and root are gone, and getHostContext returns null in
		// host mode.
		if (listView != null) {
			listView.setAdapter(null);
		}
		adapter = null;
		listener = null;
		rootView = null;
		context = null;

		SbxLog.logVerbose(TAG, "[onDestroy]");
		if (isFragmentMode) {
			super.onDestroy();
		}
	}
	
	public void onDestroyView() {
		SbxLog.logVerbose(TAG, "[onDestroyView]");
		super.onDestroyView();
	}

	public void onDetach() {
		SbxLog.logVerbose(TAG, "[onDetach]");
		super.onDetach();		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only clicks from this screen's own list are handled, and only once onActivityCreated
			// has found it.
			if (listView != null && parent == listView) {
				if (isLandscapeTablet) {
					if (position == selectedPosition && initialized) {
						// ignore second click on same item
						return;
					}
				}
				int count;
				try {
					// If the adapter is missing or fails, count is 0 and every position counts as
					// out of range.
					count = listView.getAdapter().getCount();
				} catch (Exception e) {
					e.printStackTrace();
					count = 0;
				}
				// Once initialized, a bad position keeps the previous choice checked and stops;
				// before that it falls back to the first row.
				if (position < 0 || position >= count) {
					if (initialized) {
						listView.setItemChecked(selectedPosition, true);
						return;
					}
					position = 0;
				}
				if (!CrystalVoiceCards.isCardAt(position)) {
					if (initialized) {
						listView.setItemChecked(selectedPosition, true);
						return;
					}
					position = 0;
				}
				int lastSelection = selectedPosition;
				selectedPosition = position;
				listView.setItemChecked(selectedPosition, true);
				// Card state is applied only for selections after setup, using the card key at the
				// row's index; a failure is printed and the new selection stays.
				if (initialized) {
					try {
						String cnkey = CrystalVoiceCards.cardKeyList.get(position);
						CrystalVoiceCards.applyCrystalVoiceState(getHostContext(), cnkey);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				

				if (!restoringState && listener != null) {
					// isclick is true only for real taps, since programmatic selections pass a
					// null view.
					listener.onSelectionChanged(selectedPosition, lastSelection, view != null);
				}

				initialized = true;
			}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void onPause() {
		SbxLog.logVerbose(TAG, "[onPause]");
		if (isFragmentMode) {
			super.onPause();
		}

		// Pairs with the registration in onResume, using the same host context.
		if (receiverRegistered) {
			getHostContext().unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public void onResume() {
		SbxLog.logVerbose(TAG, "[onResume]");
		if (isFragmentMode) {
			super.onResume();
		}

		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
			getHostContext().registerReceiver(refreshReceiver, filter);
			receiverRegistered = true;
		}
		// In host mode the context must be a Service for this cast; any failure in tracking is
		// printed and ignored.
		try {
			if (isFragmentMode) {
				AnalyticsUtils.trackView((SbxApplication)getActivity().getApplication(), "Voice View");
			} else {
				AnalyticsUtils.trackView((SbxApplication)((Service)context).getApplication(), "Voice View");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the checked card and the scroll as the first visible row plus that row's top offset,
	 * read back by onActivityCreated.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("position", selectedPosition);
		if (listView != null) {
			outState.putInt("top", listView.getFirstVisiblePosition());
			View v = listView.getChildAt(0);
			if (v != null) {
				outState.putInt("itemtop", v.getTop());
			}
		}
		SbxLog.logVerbose(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}

	public void onStart() {
		SbxLog.logVerbose(TAG, "[onStart]");
		if (isFragmentMode) {
			super.onStart();
		}
	}

	public void onStop() {
		SbxLog.logVerbose(TAG, "[onStop]");
		if (isFragmentMode) {
			super.onStop();
		}
        // Pending messages are also dropped on stop, so no refresh arrives while the screen is
        // stopped.
        if (handler != null) {
            for (int i = 0; i < 4; ++i) {
                handler.removeMessages(i);
            }
        }
	}
}
