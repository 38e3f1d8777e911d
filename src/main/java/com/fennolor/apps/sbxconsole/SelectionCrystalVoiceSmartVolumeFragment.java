/*
 * Lets the user choose a voice smart-volume state from VoiceSvmCards and applies it. One selection
 * index is kept in list terms and mapped to grid positions around two divider cells. onCreate
 * measures the window and flags the multi-window case. onActivityCreated finds the views, sizes
 * the grid columns, builds the adapters and makes a first selection that applies nothing; only
 * later clicks reach VoiceSvmCards, analytics and the callback fragment. restoreSelection and
 * updateInteractiveState resync the views with stored state and the connection. A refresh receiver
 * lives from onResume to onPause, and handler messages 0 to 3 are dropped in onStop and onDestroy.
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
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Selection fragment that shows voice/smart volume states as a grid, a list, or both. When hostedByActivity is
 * false it runs inside a host: it uses hostContext, skips the Fragment super calls, and finds its
 * views through the container passed to onCreateView.
 */
public class SelectionCrystalVoiceSmartVolumeFragment extends Fragment implements AdapterView.OnItemClickListener
{		
	static final String TAG = "SbxConsole.SelectionCrystalVoiceSmartVolumeFragment";
	private static final String BUNDLE_POSITION = "position";
	private static final String BUNDLE_TOP = "top";
	private static final String BUNDLE_ITEMTOP = "itemtop";

	private static final int DIVS = 2;                  //number of divider cells inserted into the grid
	private static final int MAX_NUM_COL = 2;			//normal: 2 cols, larger: 3 cols
	public int screenWidth = 0;									//integer display width
	public int screenHeight = 0;									//integer display height
	/**
	 * Set in onActivityCreated before any width math: MAX_NUM_COL on phones and when hosted, one
	 * more on tablets.
	 */
	private int columnCount = MAX_NUM_COL;
	/**
	 * 158 is only a starting value. onActivityCreated replaces it with the final column width in
	 * pixels, after the margins, multi-window and the 138..188 dp clamp.
	 */
	int itemWidth = (160 - 2);									//grid column width
	/**
	 * Grid index where the two divider cells start. toGridIndex, toListIndex and the divider check
	 * in onItemClick all read it, and alignToColumns rewrites it.
	 */
	int sectionStart = 4;											//end-of-list index of 1st list
	static final int MSG_REFRESH = 1;
    private static final String ACTION_REFRESH_VIEW = "com.fennolor.apps.sbxconsole.action.REFRESH_VIEW";

	/**
	 * Starts at -1, which equals no Configuration orientation, so the first updateOrientation
	 * never takes its unchanged branch.
	 */
	private int orientation = -1;
	private boolean tabletLandscape = false;	
	private boolean tabletPortrait = false;	
	private boolean phoneLayout = true;	
	/**
	 * Set only through setHostState(false, ...); standalone it stays null.
	 */
	public Context hostContext = null;
	/**
	 * False from onCreate until the first onItemClick gets past its early returns. While false,
	 * the same-position and out-of-range checks do not return, and no state is applied.
	 */
	private boolean initialized = false;	
	private boolean hasSidePanels = true;	
	boolean hostedByActivity = true;	
	
	// setup handler
	public final Handler handler = new SelectionCrystalVoiceSmartVolumeRefreshHandler(this);

	/**
	 * Non-null only when hosted, from onCreateView until onDestroy. onActivityCreated finds the
	 * grid, list and overlay inside it.
	 */
	private View containerView = null;	
	/**
	 * Number of VoiceSvmCards entries, read again each time an adapter is built in
	 * onActivityCreated.
	 */
	int itemCount = 0;
	int layoutVersion = 0;
	/**
	 * Always a list index, whichever view was clicked. The grid's check mark uses toGridIndex of
	 * it, and onSaveInstanceState stores it as the restore position.
	 */
	int selectedPosition = 0;
	/**
	 * Starts true, so the first updateInteractiveState dims the views only when a connected device
	 * reports voice focus off.
	 */
	private boolean normalMode = true;
	private boolean receiverRegistered = false;
	private Fragment callbackFragment = null;
	/**
	 * Reset and decided again in each onCreate. When set, onActivityCreated takes the column width
	 * from the window width in dp.
	 */
	private boolean multiWindow = false;

	private boolean freshStart = true;
	private boolean restored = false;
	boolean refreshPending = false;
	private Menu optionsMenu = null;
	private View selectionOffView = null;
	private GridView gridView = null;
	private ListView listView = null;
	private SelectionCrystalVoiceSmartVolumeGridAdapter gridAdapter = null;
	private SelectionListAdapter listAdapter = null;
    /**
     * Registered in onResume and unregistered in onPause. receiverRegistered records whether it is registered, so
     * neither call runs twice.
     */
    private BroadcastReceiver refreshReceiver = new SelectionCrystalVoiceSmartVolumeRefreshReceiver( this );
    
    /**
     * The grid inserts two divider cells after the first sectionStart entries, so list indices from sectionStart on move
     * up by two. Example: with sectionStart = 4, list index 5 becomes grid index 7. Without a grid the index
     * is returned unchanged.
     */
    private int toGridIndex( int listIndex )
    {
        int gridIndex = listIndex;
        
        if( ( gridView != null ) && ( listIndex >= sectionStart ) )
        {
            gridIndex = ( listIndex + 2 );
        }
        
        return gridIndex; 
    }

    /**
     * Standalone uses the attached activity. Hosted uses hostContext, which is null until
     * setHostState(false, context) runs and again after onDestroy.
     */
    final Context resolveContext()
    {
        return( ( hostedByActivity ) ? getActivity():hostContext );
    }
    
    /**
     * Inverse of toGridIndex. The divider cells (sectionStart and sectionStart + 1) and negative indices map to the
     * current selection selectedPosition, so a click there keeps the selection. Below sectionStart, an index at or past
     * getCount() also maps to selectedPosition.
     */
    private int toListIndex( int gridIndex )
    {
        int listIndex = gridIndex;
        
        if( gridView != null )
        {
            if( gridIndex >= ( sectionStart + 2 ) )
            {
                listIndex = ( gridIndex - 2 );
            }
            else if( ( gridIndex >= sectionStart ) && ( gridIndex <= ( sectionStart + 1 ) ) )
            {               
                listIndex = selectedPosition;
            }
            else if( ( gridIndex < 0 ) || ( gridIndex >= VoiceSvmCards.getCount() ) )
            {
                listIndex = selectedPosition;
            }
        }
        
        return listIndex; 
    }
	
	private void updateOrientation()
	{
		Configuration config = resolveContext().getResources().getConfiguration();
		// This branch only logs; the size below is recomputed either way.
		if( orientation == config.orientation )
		{
			SbxLog.logDebug( TAG, "[updateOrientation] unchanged." );
		}		

		DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
		int wd = metrics.widthPixels;
		int hgt = metrics.heightPixels;
		
		// Both branches store the same raw pixel sizes; only the stored orientation differs.
		if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) 
		{
	        SbxLog.logVerbose( TAG, "[updateOrientation] LANDSCAPE." );
	        orientation = Configuration.ORIENTATION_LANDSCAPE;
			screenWidth = wd;
			screenHeight = hgt; 
		}
		else 
		{
	        SbxLog.logVerbose( TAG, "[updateOrientation] PORTRAIT." );
	        orientation = Configuration.ORIENTATION_PORTRAIT;
	        screenWidth= wd;
	        screenHeight = hgt; 
		}
		
		// From API 13 the window size in dp replaces the raw display pixels and is rounded to
		// whole pixels. Example: 360 dp at density 3.0 gives 1080.5, stored as 1080.
		if (Build.VERSION.SDK_INT >= 13 && config.screenWidthDp > 0 && config.screenHeightDp > 0) 
		{
			screenWidth= (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
			screenHeight = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
			
			SbxLog.logDebug( TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " +config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}
	
	/**
	 * Rounds iVal3 up to a multiple of the column count columnCount, stores the result in sectionStart as the end of
	 * the first list, and returns it plus DIVS - 1. Example: columnCount = 3 and iVal3 = 4 give sectionStart = 6 and a
	 * return of 7. columnCount is only ever 2 or 3, so the modulo never divides by zero.
	 */
	final int alignToColumns(int iVal3)
	{
		int cells;
		
		if( iVal3 % columnCount == 0 )//if item is dividable by columns 
		{	
			cells = iVal3; //no differences
		}			
		else
		{	
			cells =  iVal3 + ((columnCount - iVal3 % columnCount));
		}	
		
		sectionStart = cells;
		cells += DIVS - 1;
		
		return cells; 
	}	 
	
	/**
	 * Acts only when normalMode changes. When DeviceControl is not active, normalMode is forced true and the views
	 * are enabled. When disabled, the grid and list fade to 0.1 alpha and the selection_off
	 * overlay is shown.
	 */
	final void updateInteractiveState()
	{
		boolean stPrev = normalMode;
		if( DeviceControl.isConnected() )
		{
			// While connected, ConsoleState.voiceFocusEnabled alone decides, so voice focus off
			// dims the selector and shows the overlay.
			normalMode = ConsoleState.voiceFocusEnabled;
		}
		else
		{
			normalMode = true;
		}
		if( normalMode != stPrev )
		{
			if( normalMode )
			{
				if( gridView != null )
				{
					gridView.setAlpha( 1.0f );
				}
				if( listView != null )
				{
					listView.setAlpha( 1.0f );
				}
				if( selectionOffView != null )
				{
					selectionOffView.setVisibility( View.GONE );
				}
			}
			else
			{
				if( gridView != null )
				{
					gridView.setAlpha( 0.1f );
				}
				if( listView != null )
				{
					listView.setAlpha( 0.1f );
				}
				if( selectionOffView != null )
				{
					selectionOffView.setVisibility( View.VISIBLE );
				}
			}
		}
	}

	/**
	 * Resyncs the views with the stored state index and does nothing if that index already equals
	 * selectedPosition. Passing id -1 stops onItemClick from calling applyNearFarState.
	 */
	final void restoreSelection()
	{	
		int stateIndex = VoiceSvmCards.findStateIndex( resolveContext(), 0 );
		if( stateIndex != selectedPosition )
		{
			if( gridView != null )
			{
				// The grid gets the converted index and the list the raw one, as each view's
				// branch in onItemClick expects.
				onItemClick( gridView, null, toGridIndex( stateIndex ), -1 );
			}
			if( listView != null )
			{
				onItemClick( listView, null, stateIndex, -1 );
			}
		}
	}
	
	/**
	 * Only a MainSpeakerFragment or MainCrystalVoiceFragment is called back from onItemClick; any
	 * other fragment is stored but never called.
	 */
	public void setCallbackFragment( Fragment callback )
	{
		callbackFragment = callback;
	}
	
	/**
	 * onCreate already reads hostedByActivity to decide whether super runs and calls resolveContext, so call this
	 * before onCreate.
	 */
	public void setHostState( boolean standalone, Context context )
	{
		hostedByActivity = standalone;
		// Standalone clears hostContext, so resolveContext then depends only on the attached
		// activity.
		if( hostedByActivity )
		{
			hostContext = null;
		}
		else
		{
			hostContext = context;
		}
	}
	
	/**
	 * Builds the selector for a new view in a set order: layout flags, views, grid geometry,
	 * adapters, first selection, then dimming. The first selection must follow the adapters.
	 * onItemClick reads each adapter's count, and with no adapter it would treat every position as
	 * out of range and fall back to 0.
	 */
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onActivityCreated]" );
		View container = null;
		
		// Fragment super lifecycle calls are made only when standalone.
		if( hostedByActivity )
		{
			super.onActivityCreated( savedInstanceState );
		}
		
		DeviceControl.init( resolveContext() );
		DeviceManager.loadAllCards( resolveContext() );
		
		if( hostedByActivity )
		{
			// Below API 13, tabletLandscape, tabletPortrait and phoneLayout keep their previous values. From API 13, a smallest width
			// of at least 600 dp sets tabletPortrait in portrait and tabletLandscape otherwise; smaller screens set phoneLayout.
			if( Build.VERSION.SDK_INT >= 13 )
			{
				tabletLandscape = false;	
				tabletPortrait = false;	
				phoneLayout = false;
				Configuration config = resolveContext().getResources().getConfiguration();
				if( config.smallestScreenWidthDp >= 600 )
				{
					if( config.orientation == Configuration.ORIENTATION_PORTRAIT )
					{	
						tabletPortrait = true;
					}
					else
					{	
						tabletLandscape = true;
					}
				}
				else
				{
					phoneLayout = true;
				}		
			}
			
			container = (View)getActivity().findViewById( R.id.selection_fragment1 );	
			View sf2 = (View)getActivity().findViewById( R.id.selection_fragment2 );	
			// hasSidePanels is true when either selection fragment container exists and is visible.
			hasSidePanels = ( ( ( container != null ) && ( container.getVisibility() == View.VISIBLE ) ) || ( ( sf2 != null ) && ( sf2.getVisibility() == View.VISIBLE ) ) );
		}
		else
		{
			tabletLandscape = false;	
			tabletPortrait = false;	
			phoneLayout = true;
			hasSidePanels = false;
		}
		
		int position;
		if( savedInstanceState != null )
		{
			freshStart = false;
			restored = true;
			// A saved position wins over the stored state, so a recreated fragment shows what was
			// selected before, even if the stored state now differs.
			position = savedInstanceState.getInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_POSITION, 0 );
			savedInstanceState.getInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_TOP, 0 );
			savedInstanceState.getInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_ITEMTOP, 0 );
		}
		else
		{
			freshStart = true;
			restored = false;
			position = VoiceSvmCards.findStateIndex( resolveContext(), 0 );
		}
		
		if( hostedByActivity )
		{
			gridView = (GridView)getView().findViewById( R.id.selectiongrid );
			listView = (ListView)getView().findViewById( R.id.selectionlist );
			selectionOffView = getView().findViewById( R.id.selection_off );
		}
		else
		{
			// Hosted: containerView is the container given to onCreateView, so that call must have received a
			// non-null container.
			gridView = (GridView)containerView.findViewById( R.id.selectiongrid );
			listView = (ListView)containerView.findViewById( R.id.selectionlist );
			selectionOffView = (View)containerView.findViewById( R.id.selection_off );
		}	
		if( gridView != null ) { gridView.setFadingEdgeLength( 0 ); }
		if( listView != null ) { listView.setFadingEdgeLength( 0 ); }
		
		// Set only while still null, so metrics stored earlier are kept.
		if( Utils.displayMetrics == null )
		{
			Utils.displayMetrics = resolveContext().getResources().getDisplayMetrics();
		}
		// alignToColumns and the column width math below both read columnCount, so it is set first: three
		// columns when tabletLandscape or tabletPortrait, otherwise two.
		if( gridView != null )
		{
			if( tabletLandscape )
			{
				columnCount = MAX_NUM_COL + 1;
			}
			else if( tabletPortrait )
			{
				columnCount = MAX_NUM_COL + 1;
			}
			else
			{
				columnCount = MAX_NUM_COL;
			}
			// setNumColumns takes the same count that the width math below divides by.
			gridView.setNumColumns( columnCount );
			int padding = 0;

			// take the width of the first ancestor that has been laid out
			int grid_width = gridView.getWidth();		
			// If the grid is not laid out yet, take the width of the nearest ancestor that is. The
			// walk stops at the first parent that is not a View.
			if( grid_width <= 0 )
			{
				try	
				{		
					View v = gridView;
					while( v != null && (v.getParent()) instanceof View )
					{		
						ViewParent p = (ViewParent)v.getParent();
						v = null;
						if( p == null )
						{
							break;
						}		
						View v2 = (View)p;
						grid_width = v2.getWidth();
						if( grid_width > 0 )
						{
							v = null;
							break;
						}
						v = v2;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Last resort: the window width screenWidth (minus the left panel when tabletLandscape), or 360 dp when
			// hosted.
			if( grid_width <= 0 )
			{
				if( hostedByActivity )
				{
					if( tabletLandscape )
					{
						grid_width = ( screenWidth - resolveContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width) );
					}				
					else if( tabletPortrait )
					{
						grid_width = screenWidth;
					}
					else
					{
						grid_width = ( screenWidth );	
					}
				}
				else	
				{
					grid_width = (int)Utils.dpToPx( 360.0f );	
				}
			}


			// Column width is the grid width minus an equal margin on both sides, split over columnCount
			// columns. Example: 1080 px with a 12 dp margin at density 3 (36 px) and 2 columns
			// gives (1080 - 72) / 2 = 504.
			if( hostedByActivity )
			{
				// Each layout subtracts the same margin on both sides. Tablets use 80 dp at a
				// smallest width of 720 dp or more and 50 dp below it; phones use 12 dp at 360 dp
				// or more and 5 dp below it; hosted uses 8 dp. Example: a tablet-portrait grid of
				// 1200 px at density 2 and smallest width 600 dp gives (1200 - 100 - 100) / 3 =
				// 333.
				if( tabletLandscape )
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720 )
					{
						padding = (int)Utils.dpToPx( 80.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 80.0f ) )/columnCount;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 50.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 50.0f ) )/columnCount;
					}								
				}
				else if( tabletPortrait )
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720 )
					{
						padding = (int)Utils.dpToPx( 80.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 80.0f ) )/columnCount;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 50.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 50.0f ) )/columnCount;
					}				
				}
				else
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 360 )
					{
						padding = (int)Utils.dpToPx( 12.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 12.0f ) )/columnCount;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 5.0f );
						itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 5.0f ) )/columnCount;
					}				
				}		
			}	
			else	
			{
				padding = (int)Utils.dpToPx( 8.0f );
				itemWidth = ( (int)grid_width - padding - (int)Utils.dpToPx( 8.0f ) )/columnCount;
			}	
			
			int cols = columnCount;
			int colwidth = itemWidth;
			// Padding is recomputed from the integer column width, so the division remainder is
			// split evenly on both sides. Example: (1080 - 2 * 504) / 2 = 36.
			padding = ( grid_width - columnCount * colwidth ) / 2;
			
			gridView.setPadding( (int)padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom() );	
			
			int grid_hSpacing = 0;
			// Column width is set to cols * colwidth with a negative spacing of (cols - 1) *
			// colwidth. Example: cols 2 and colwidth 504 give a column width of 1008 and a spacing
			// of -504. These three calls repeat wherever colwidth changes.
			grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;
			
			gridView.setHorizontalSpacing( (int)grid_hSpacing );	
			gridView.setColumnWidth( colwidth * cols );	

			// Multi-window: the width in dp comes from the nearest laid-out ancestor. At 800 dp or
			// more, columns are 200 dp; at 400 dp or more, 180 dp; narrower windows keep the
			// computed width.
			if( multiWindow )
			{
				// Starts from the grid width, so if no ancestor has been laid out yet, the earlier
				// width is used for the dp check and the padding.
				int outer_width = grid_width;
				
				try	
				{
					View v = gridView;
					
					while( v != null && (v.getParent()) instanceof View )
					{
						ViewParent p = (ViewParent)v.getParent();
						v = null;
						if( p == null )
						{
							break;
						}
						View v2 = (View)p;
						int parent_width = v2.getWidth();
						if( parent_width > 0 )
						{
							outer_width = parent_width;
							break;
						}
						v = v2;
					}
					DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
					// Pixels are turned into dp by density and truncated. Example: 1500 px at
					// density 2 gives 750 dp, which picks the 180 dp column.
					int sw = (int)((float)outer_width/(float)metrics.density);	

					SbxLog.logDebug( TAG, "[onActivityCreated] MULTIWINDOW_APP w " + sw );

					if( sw >= 800 )
					{
						int final_colwidth = (int)Utils.dpToPx( 200.0f );	
						colwidth = final_colwidth;
					}
					else if( sw >= 400 )
					{
						int final_colwidth = (int)Utils.dpToPx( 180.0f );	
						colwidth = final_colwidth;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				grid_width = outer_width;
				
				cols = columnCount; 
				padding = ( grid_width - columnCount * colwidth ) / 2;
				
				gridView.setPadding( (int)padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom() );	

				grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;
				gridView.setHorizontalSpacing( (int)grid_hSpacing );	
				gridView.setColumnWidth( colwidth * cols );	

				// itemWidth follows colwidth here. Without multi-window it keeps the margin-based
				// value unless the clamp below changes it.
				itemWidth = colwidth;		
			}
			
			// Final clamp to 138..188 dp. Padding can come out negative when columnCount clamped columns are
			// wider than the grid.
			if ((colwidth < (int)Utils.dpToPx( 138.0f ))
				||(colwidth > (int)Utils.dpToPx( 188.0f )))
			{
				// Example at density 2: 138 dp is 276 px and 188 dp is 376 px. A computed 420 px
				// column therefore becomes 376, and the padding, spacing and column width are
				// redone with it.
				if( colwidth < (int)Utils.dpToPx( 138.0f ) )
				{
					colwidth = (int)Utils.dpToPx( 138.0f );
				}
				else if( colwidth > (int)Utils.dpToPx( 188.0f ) )
				{
					colwidth = (int)Utils.dpToPx( 188.0f );
				}
				cols = columnCount; 
				padding = ( grid_width - columnCount * colwidth ) / 2;
				
				gridView.setPadding( (int)padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom() );	

				grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;

				gridView.setHorizontalSpacing( (int)grid_hSpacing );	
				gridView.setColumnWidth( colwidth * cols );	

				itemWidth = colwidth;			
			}			
			
			gridView.setOnItemClickListener( this );
			
			itemCount = VoiceSvmCards.getCount();

			gridAdapter = new SelectionCrystalVoiceSmartVolumeGridAdapter( this );
			gridView.setAdapter( gridAdapter );
		}
		if( listView != null )
		{
			// The footer is inflated against the list without attaching it, then added before
			// setAdapter and marked not selectable. The list then wraps the adapter, so
			// getAdapter().getCount() in onItemClick includes the footer.
			View footer = ((LayoutInflater) resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.selection_list_quotes, listView, false);
			if( footer != null )
			{
				TextView tv_quote_title = (TextView)footer.findViewById( R.id.quote_title );
				TextView tv_quote_description = (TextView)footer.findViewById( R.id.quote_description );
				
				if( tv_quote_title != null )
				{
					tv_quote_title.setText( resolveContext().getResources().getString( R.string.smart_voice ) );
				}
				if( tv_quote_description != null )
				{
					tv_quote_description.setText( resolveContext().getResources().getString( R.string.voice_svm_description ) );
				}
				listView.addFooterView( footer, null, false );
			}
			listView.setOnItemClickListener( this );
			itemCount = VoiceSvmCards.getCount();
			listAdapter = new SelectionListAdapter( this );	
			listView.setAdapter( listAdapter );
		}
		// selectedPosition is set before the first clicks. Because initialized is still false, those clicks run even when
		// position equals selectedPosition, and they apply no state.
		selectedPosition = position;
		if( gridView != null )
		{
			// Scroll only when the item is past the first grid row.
			if( position > (columnCount - 1) )	
			{
				gridView.setSelection( toGridIndex( position ) );	
			}
		    gridView.setChoiceMode( GridView.CHOICE_MODE_SINGLE );	
			// This first click sets initialized to true, so when both views exist the list click below
			// returns at once because its position already equals selectedPosition.
			onItemClick( gridView, null, toGridIndex( position ), 0 );
		}
		if( listView != null )
		{
			if( position > 0 )
			{
				listView.setSelection( position );	
			}
		    listView.setChoiceMode( GridView.CHOICE_MODE_SINGLE );	
			onItemClick( listView, null, position, 0 );
		}
		
        
        // Runs after the views are found, so a connected device with voice focus off dims them at
        // once.
        updateInteractiveState();
		
		// From here on, clicks apply the chosen state instead of only setting the check mark.
		initialized = true;
        freshStart = false;
        restored = false;
	}
	
	@Override
	public void onAttach( Activity activity )
	{
		SbxLog.logVerbose( TAG, "[onAttach]" );
		super.onAttach( activity );
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		SbxLog.logVerbose( TAG, "[onConfigurationChanged]" );
		super.onConfigurationChanged( newConfig );
		
		// Only the stored screen size and orientation are refreshed here; the grid geometry from
		// onActivityCreated stays as it was.
		updateOrientation();
	}
	
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		SbxLog.logVerbose( TAG, "[onContextItemSelected]" );
		
		if( item == null )
		{
			return false;
		}
		switch( item.getItemId() )
		{
			default:
				break;
		}

		// No context item is handled; returning false lets the selection pass on to other
		// handlers.
		return false;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onCreate]" );
		if( hostedByActivity )
		{
			super.onCreate( savedInstanceState );
		}
		
		// Reset on each create, so the first selection in the next onActivityCreated applies no
		// state, even for a reused instance.
		initialized = false;
		multiWindow = false;

		DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
		int wd = metrics.widthPixels;
		int hgt = metrics.heightPixels;
		SbxLog.logDebug( TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
		Configuration config = resolveContext().getResources().getConfiguration();
		int dpi = TypedValue.complexToDimensionPixelSize( config.screenWidthDp, resolveContext().getResources().getDisplayMetrics() );
		int dph = TypedValue.complexToDimensionPixelSize( config.screenHeightDp, resolveContext().getResources().getDisplayMetrics() );
		SbxLog.logDebug( TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		if( Build.VERSION.SDK_INT >= 13 ) 
		{
			// multiWindow is set only for a 480x640 dp configuration whose converted size is below the
			// display size in pixels.
			if( ( config.screenWidthDp == 480 ) && ( config.screenHeightDp == 640 ) && ( dpi < wd ) && ( dph < hgt ) )
			{
				SbxLog.logDebug( TAG, "[onCreate] ### MULTIWINDOW_APP ###" );
				multiWindow = true;
			}
		}
		
		updateOrientation();	
		SbxLog.logDebug( TAG, "[onCreate] Window screensize " + screenWidth + "x" + screenHeight );
	}
	
	@Override
	public void onCreateContextMenu( ContextMenu menu, View input_v, ContextMenu.ContextMenuInfo menuInfo )
	{
		SbxLog.logVerbose( TAG, "[onCreateContextMenu]" );
		
		AdapterView.AdapterContextMenuInfo info = null;

		try
		{
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			
			if( input_v == null )
			{
				SbxLog.logWarning( TAG, "[onCreateContextMenu] invalid item." );			
			}
		}
		catch (ClassCastException e)
		{
			SbxLog.logError( TAG, "bad menuInfo", e );
		}
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, null );
		inflater.inflate( R.menu.sbxeffectsmenu, menu );
		optionsMenu = menu;
		
		if( optionsMenu != null )
		{
			onPrepareOptionsMenu( optionsMenu );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onCreateView]" );	
		View view;
		
		// Standalone and hosted inflate different layouts. Either layout may hold the grid, the
		// list or both, and a missing view stays null in onActivityCreated and is skipped.
		if( hostedByActivity )
		{	
			containerView = null;
			view = inflater.inflate( R.layout.selection_speaker_soundmode_fragment, container, false );
		}
		else
		{
			containerView = container;
			view = inflater.inflate( R.layout.selection_speaker_soundmode_layout, container, false );
		}
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{		
		if( handler != null )
		{
	        // Clears message ids 0 to 3, including MSG_REFRESH, which stops the self-repeating
	        // refresh.
	        for( int msgId = 0; msgId < 4; msgId += 1 )
	        {
	            handler.removeMessages( msgId );
	        }
		}
		// Adapters are detached from the views before the references are dropped.
		if( gridView != null )
		{
			gridView.setAdapter( null );
		}
		gridAdapter = null;
		if( listView != null )
		{
			listView.setAdapter( null );
		}
		listAdapter = null;
		containerView = null;
		hostContext = null;
		SbxLog.logVerbose( TAG, "[onDestroy]" );

		if( hostedByActivity )
		{
			super.onDestroy();
		}
	}
	
	@Override
	public void onDestroyView()
	{		
		SbxLog.logVerbose( TAG, "[onDestroyView]" );
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach()
	{
		SbxLog.logVerbose( TAG, "[onDetach]" );
		super.onDetach();
	}
	
	/**
	 * Shared by both views and by setup code. A call with a null view comes from this class rather
	 * than a tap, so it passes the animation guard. Each branch turns the position into
	 * selectedPosition and moves the check mark; once initialized, the state is applied, tracked
	 * and reported to the callback fragment.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		int previousPosition = selectedPosition;	
		
		if( (gridView != null) && (parent == gridView))
		{
			// Once set up, tapping the current item again does nothing.
			if( (position == toGridIndex( selectedPosition )) && initialized )
			{
				return;
			}	
			
			if( DeviceManager.isAnimating() )
			{

				// While DeviceManager animates, user taps (non-null view) put the check back on selectedPosition
				// and call animateBottomBar. Programmatic calls pass a null view and go through.
				if (view != null)
				{
					gridView.setItemChecked( toGridIndex( selectedPosition ), true );			
					DeviceManager.animateBottomBar( resolveContext() );
					
					return;
				}
			}

			int count;		
			if( gridView != null )
			{
				try
				{
					// If the count cannot be read, for example with no adapter set, it counts as
					// 0, so every position is out of range.
					count = gridView.getAdapter().getCount();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					count = 0;
				}
			}
			else
			{
				count = 0;
			}
			// Once set up, an out-of-range position keeps the current selection; during setup it
			// falls back to 0.
			if( (position < 0) || (position >= count) )
			{  
				if( initialized )
				{
					gridView.setItemChecked( toGridIndex( selectedPosition ), true );
					return;
				}					
				position = 0;
			}
			
			// the divider cells cannot be selected
			if( (position >= sectionStart) && (position <= (sectionStart+1)) )
			{
				if( initialized )
				{
					gridView.setItemChecked( toGridIndex( selectedPosition ), true );
					return;
				}					
				position = 0;
			}
			
			// selectedPosition always holds a list index, whichever view was clicked.
			selectedPosition = toListIndex( position );
			gridView.setItemChecked( toGridIndex( selectedPosition ), true );
		}
		else if( (listView != null) && (parent == listView))
		{
			if( (position == selectedPosition) && initialized )
			{
				return;
			}
			
			if( DeviceManager.isAnimating() && (view != null) )
			{
				listView.setItemChecked( selectedPosition, true );				
				DeviceManager.animateBottomBar( resolveContext() );
				
				return;
			}
			
			int count;			
			if( listView != null )
			{
				try
				{
					count = listView.getAdapter().getCount();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					count = 0;
				}
			}
			else
			{
				count = 0;
			}
			// Same range rule as the grid, in list positions; the count includes the footer view.
			if( (position < 0) || (position >= count) )
			{  
				if( initialized )
				{
					listView.setItemChecked( selectedPosition, true );
					return;
				}	
				position = 0;
			}

			selectedPosition = position;
			listView.setItemChecked( selectedPosition, true );
		}
		// State is applied only after setup. Failures are only logged, and the callback below runs
		// either way.
		if( initialized )
		{	
			try
			{				
				// states and labels are both read at selectedPosition, so each index has to name
				// the same choice in both and in the views.
				String name = VoiceSvmCards.states.get( selectedPosition );					
				VoiceSvmCards.applyVoiceSvmState( resolveContext(), name );
			    	
				// restoreSelection passes id -1, so a refresh does not reapply the near/far state.
				if( id >= 0 )
				{
					VoiceSvmCards.applyNearFarState( resolveContext(), name );
				}
				
				try
				{
					String name_a = VoiceSvmCards.labels.get( selectedPosition );		
					if( hostedByActivity )
					{
						// Standalone takes the application from the activity; both paths cast it
						// to SbxApplication.
						AnalyticsUtils.trackSmartVolume( (SbxApplication) getActivity().getApplication(), name_a );
					}
					else
					{
						// Hosted mode needs hostContext to be a Service; otherwise the cast throws
						// and only the tracking is skipped.
						AnalyticsUtils.trackSmartVolume( (SbxApplication) ((Service)hostContext).getApplication(), name_a );
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
		        if( callbackFragment != null )
		        {
	        		if( callbackFragment instanceof MainSpeakerFragment )
	        		{
			            ( (MainSpeakerFragment)callbackFragment ).onChildAttached( this );
	        		}
	        		else if( callbackFragment instanceof MainCrystalVoiceFragment )
	        		{
        				( (MainCrystalVoiceFragment)callbackFragment ).onChildFragmentAdded( this );
	        		}
		        }	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
        // Reached by every call that gets past the early returns, so the first such call ends
        // setup.
        initialized = true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			default:
				return super.onOptionsItemSelected( item );
		}
	}
	
	@Override
	public void onPause()
	{
		SbxLog.logVerbose( TAG, "[onPause]" );
		
		if( hostedByActivity )
		{
			super.onPause();
		}
		// Unregistering a receiver that is not registered throws IllegalArgumentException; receiverRegistered
		// prevents that.
		if( receiverRegistered )
		{
			// Unregisters through resolveContext, which has to return the same context that
			// onResume registered on.
			resolveContext().unregisterReceiver( refreshReceiver );
			receiverRegistered = false;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	public void onResume()
	{				
		SbxLog.logVerbose( TAG, "[onResume]" );
		if( hostedByActivity )
		{
			super.onResume();
		}		
        
		if( !receiverRegistered )
		{
			IntentFilter filter = new IntentFilter();	
            filter.addAction( ACTION_REFRESH_VIEW );                 
            // Registered with no permission and no Handler, so onReceive runs on the main thread
            // of that context.
            resolveContext().registerReceiver(refreshReceiver, filter);
            receiverRegistered = true;
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Stored as a list index; onActivityCreated reads it back as position and maps it to the
		// grid itself.
		outState.putInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_POSITION, selectedPosition );
		if( gridView != null )
		{
			outState.putInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_TOP, gridView.getFirstVisiblePosition() );
			View firstChild = gridView.getChildAt( 0 );
			if (firstChild != null)
			{
				outState.putInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_ITEMTOP, firstChild.getTop() );
			}
		}
		if( listView != null )
		{
			// When both views exist, the list's values overwrite the grid's.
			outState.putInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_TOP, listView.getFirstVisiblePosition() );
			View firstChild = listView.getChildAt( 0 );
			if (firstChild != null)
			{
				outState.putInt( SelectionCrystalVoiceSmartVolumeFragment.BUNDLE_ITEMTOP, firstChild.getTop() );
			}
		}
		SbxLog.logVerbose( TAG, "[onSaveInstanceState]" );

		super.onSaveInstanceState( outState );
	}
		
	@Override
	public void onStart()
	{
		SbxLog.logVerbose( TAG, "[onStart]" );
		if( hostedByActivity )
		{
			super.onStart();
		}
	}
	
	@Override
	public void onStop()
	{
		SbxLog.logVerbose( TAG, "[onStop]" );		
		
		if( hostedByActivity )
		{
			super.onStop();
		}
		
		// Same removal as onDestroy. onStart posts nothing, so the handler stays quiet until
		// something else sends to it.
		if( handler != null )
		{
	        for( int msgId = 0; msgId < 4; msgId += 1 )
	        {
	            handler.removeMessages( msgId );
	        }
		}
	}

}
