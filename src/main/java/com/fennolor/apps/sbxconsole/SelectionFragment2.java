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
 * Selection fragment that shows voice/smart volume states as a grid, a list, or both. When m is
 * false it runs inside a host: it uses hostContext, skips the Fragment super calls, and finds its
 * views through the container passed to onCreateView.
 */
public class SelectionFragment2 extends Fragment implements AdapterView.OnItemClickListener
{		
	static final String TAG = "SbxConsole.SelectionCrystalVoiceSmartVolumeFragment";
	private static final String BUNDLE_POSITION = "position";
	private static final String BUNDLE_TOP = "top";
	private static final String BUNDLE_ITEMTOP = "itemtop";

	private static final int DIVS = 2;                  //number of divider cells inserted into the grid
	private static final int MAX_NUM_COL = 2;			//normal: 2 cols, larger: 3 cols
	public int b = 0;									//integer display width
	public int c = 0;									//integer display height
	private int e = MAX_NUM_COL;
	int f = (160 - 2);									//grid column width
	int g = 4;											//end-of-list index of 1st list
	static final int MSG_REFRESH = 1;
    private static final String ACTION_REFRESH_VIEW = "com.fennolor.apps.sbxconsole.action.REFRESH_VIEW";

	private int y = -1;
	private boolean h = false;	
	private boolean i = false;	
	private boolean j = true;	
	public Context hostContext = null;
	private boolean k = false;	
	private boolean l = true;	
	boolean m = true;	
	
	// setup handler
	public final Handler d = new RefreshHandler4(this);

	private View n = null;	
	int o = 0;
	int p = 0;
	int q = 0;
	private boolean r = true;
	private boolean s = false;
	private Fragment t = null;
	private boolean u = false;

	private boolean v = true;
	private boolean w = false;
	boolean x = false;
	private Menu z = null;
	private View A = null;
	private GridView B = null;
	private ListView C = null;
	private SelectionGridAdapter2 D = null;
	private SelectionListAdapter E = null;
    /**
     * Registered in onResume and unregistered in onPause. s records whether it is registered, so
     * neither call runs twice.
     */
    private BroadcastReceiver F = new RefreshReceiver3( this );
    
    /**
     * The grid inserts two divider cells after the first g entries, so list indices from g on move
     * up by two. Example: with g = 4, list index 5 becomes grid index 7. Without a grid the index
     * is returned unchanged.
     */
    private int toGridIndex( int listIndex )
    {
        int gridIndex = listIndex;
        
        if( ( B != null ) && ( listIndex >= g ) )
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
        return( ( m ) ? getActivity():hostContext );
    }
    
    /**
     * Inverse of toGridIndex. The divider cells (g and g + 1) and negative indices map to the
     * current selection q, so a click there keeps the selection. Below g, an index at or past
     * getCount() also maps to q.
     */
    private int toListIndex( int gridIndex )
    {
        int listIndex = gridIndex;
        
        if( B != null )
        {
            if( gridIndex >= ( g + 2 ) )
            {
                listIndex = ( gridIndex - 2 );
            }
            else if( ( gridIndex >= g ) && ( gridIndex <= ( g + 1 ) ) )
            {               
                listIndex = q;
            }
            else if( ( gridIndex < 0 ) || ( gridIndex >= VoiceSvmCards.getCount() ) )
            {
                listIndex = q;
            }
        }
        
        return listIndex; 
    }
	
	private void updateOrientation()
	{
		Configuration config = resolveContext().getResources().getConfiguration();
		// This branch only logs; the size below is recomputed either way.
		if( y == config.orientation )
		{
			SbxLog.logDebug( TAG, "[updateOrientation] unchanged." );
		}		

		DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
		int wd = metrics.widthPixels;
		int hgt = metrics.heightPixels;
		
		if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) 
		{
	        SbxLog.logVerbose( TAG, "[updateOrientation] LANDSCAPE." );
	        y = Configuration.ORIENTATION_LANDSCAPE;
			b = wd;
			c = hgt; 
		}
		else 
		{
	        SbxLog.logVerbose( TAG, "[updateOrientation] PORTRAIT." );
	        y = Configuration.ORIENTATION_PORTRAIT;
	        b= wd;
	        c = hgt; 
		}
		
		// From API 13 the window size in dp replaces the raw display pixels and is rounded to
		// whole pixels. Example: 360 dp at density 3.0 gives 1080.5, stored as 1080.
		if (Build.VERSION.SDK_INT >= 13 && config.screenWidthDp > 0 && config.screenHeightDp > 0) 
		{
			b= (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, metrics) + 0.5f);
			c = (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
			
			SbxLog.logDebug( TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " +config.screenWidthDp + "x" + config.screenHeightDp);
		}
	}
	
	/**
	 * Rounds iVal3 up to a multiple of the column count e, stores the result in g as the end of
	 * the first list, and returns it plus DIVS - 1. Example: e = 3 and iVal3 = 4 give g = 6 and a
	 * return of 7. e is only ever 2 or 3, so the modulo never divides by zero.
	 */
	final int alignToColumns(int iVal3)
	{
		int cells;
		
		if( iVal3 % e == 0 )//if item is dividable by columns 
		{	
			cells = iVal3; //no differences
		}			
		else
		{	
			cells =  iVal3 + ((e - iVal3 % e));
		}	
		
		g = cells;
		cells += DIVS - 1;
		
		return cells; 
	}	 
	
	/**
	 * Acts only when r changes. When DeviceControl is not active, r is forced true and the views
	 * are enabled. When disabled, the grid and list fade to 0.1 alpha and the selection_off
	 * overlay is shown.
	 */
	final void updateInteractiveState()
	{
		boolean stPrev = r;
		if( DeviceControl.isConnected() )
		{
			r = ConsoleState.voiceFocusEnabled;
		}
		else
		{
			r = true;
		}
		if( r != stPrev )
		{
			if( r )
			{
				if( B != null )
				{
					B.setAlpha( 1.0f );
				}
				if( C != null )
				{
					C.setAlpha( 1.0f );
				}
				if( A != null )
				{
					A.setVisibility( View.GONE );
				}
			}
			else
			{
				if( B != null )
				{
					B.setAlpha( 0.1f );
				}
				if( C != null )
				{
					C.setAlpha( 0.1f );
				}
				if( A != null )
				{
					A.setVisibility( View.VISIBLE );
				}
			}
		}
	}

	/**
	 * Resyncs the views with the stored state index and does nothing if that index already equals
	 * q. Passing id -1 stops onItemClick from calling applyNearFarState.
	 */
	final void restoreSelection()
	{	
		int stateIndex = VoiceSvmCards.findStateIndex( resolveContext(), 0 );
		if( stateIndex != q )
		{
			if( B != null )
			{
				onItemClick( B, null, toGridIndex( stateIndex ), -1 );
			}
			if( C != null )
			{
				onItemClick( C, null, stateIndex, -1 );
			}
		}
	}
	
	public void setCallbackFragment( Fragment callback )
	{
		t = callback;
	}
	
	/**
	 * onCreate already reads m to decide whether super runs and calls resolveContext, so call this
	 * before onCreate.
	 */
	public void setHostState( boolean standalone, Context context )
	{
		m = standalone;
		if( m )
		{
			hostContext = null;
		}
		else
		{
			hostContext = context;
		}
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onActivityCreated]" );
		View container = null;
		
		// Fragment super lifecycle calls are made only when standalone.
		if( m )
		{
			super.onActivityCreated( savedInstanceState );
		}
		
		DeviceControl.init( resolveContext() );
		DeviceManager.loadAllCards( resolveContext() );
		
		if( m )
		{
			// Below API 13, h, i and j keep their previous values. From API 13, a smallest width
			// of at least 600 dp sets i in portrait and h otherwise; smaller screens set j.
			if( Build.VERSION.SDK_INT >= 13 )
			{
				h = false;	
				i = false;	
				j = false;
				Configuration config = resolveContext().getResources().getConfiguration();
				if( config.smallestScreenWidthDp >= 600 )
				{
					if( config.orientation == Configuration.ORIENTATION_PORTRAIT )
					{	
						i = true;
					}
					else
					{	
						h = true;
					}
				}
				else
				{
					j = true;
				}		
			}
			
			container = (View)getActivity().findViewById( R.id.selection_fragment1 );	
			View sf2 = (View)getActivity().findViewById( R.id.selection_fragment2 );	
			// l is true when either selection fragment container exists and is visible.
			l = ( ( ( container != null ) && ( container.getVisibility() == View.VISIBLE ) ) || ( ( sf2 != null ) && ( sf2.getVisibility() == View.VISIBLE ) ) );
		}
		else
		{
			h = false;	
			i = false;	
			j = true;
			l = false;
		}
		
		int position;
		if( savedInstanceState != null )
		{
			v = false;
			w = true;
			position = savedInstanceState.getInt( SelectionFragment2.BUNDLE_POSITION, 0 );
			savedInstanceState.getInt( SelectionFragment2.BUNDLE_TOP, 0 );
			savedInstanceState.getInt( SelectionFragment2.BUNDLE_ITEMTOP, 0 );
		}
		else
		{
			v = true;
			w = false;
			position = VoiceSvmCards.findStateIndex( resolveContext(), 0 );
		}
		
		if( m )
		{
			B = (GridView)getView().findViewById( R.id.selectiongrid );
			C = (ListView)getView().findViewById( R.id.selectionlist );
			A = getView().findViewById( R.id.selection_off );
		}
		else
		{
			// Hosted: n is the container given to onCreateView, so that call must have received a
			// non-null container.
			B = (GridView)n.findViewById( R.id.selectiongrid );
			C = (ListView)n.findViewById( R.id.selectionlist );
			A = (View)n.findViewById( R.id.selection_off );
		}	
		if( B != null ) { B.setFadingEdgeLength( 0 ); }
		if( C != null ) { C.setFadingEdgeLength( 0 ); }
		
		if( Utils.displayMetrics == null )
		{
			Utils.displayMetrics = resolveContext().getResources().getDisplayMetrics();
		}
		// alignToColumns and the column width math below both read e, so it is set first: three
		// columns when h or i, otherwise two.
		if( B != null )
		{
			if( h )
			{
				e = MAX_NUM_COL + 1;
			}
			else if( i )
			{
				e = MAX_NUM_COL + 1;
			}
			else
			{
				e = MAX_NUM_COL;
			}
			B.setNumColumns( e );
			int padding = 0;

			// take the width of the first ancestor that has been laid out
			int grid_width = B.getWidth();		
			// If the grid is not laid out yet, take the width of the nearest ancestor that is. The
			// walk stops at the first parent that is not a View.
			if( grid_width <= 0 )
			{
				try	
				{		
					View v = B;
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
			// Last resort: the window width b (minus the left panel when h), or 360 dp when
			// hosted.
			if( grid_width <= 0 )
			{
				if( m )
				{
					if( h )
					{
						grid_width = ( b - resolveContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width) );
					}				
					else if( i )
					{
						grid_width = b;
					}
					else
					{
						grid_width = ( b );	
					}
				}
				else	
				{
					grid_width = (int)Utils.dpToPx( 360.0f );	
				}
			}


			// Column width is the grid width minus an equal margin on both sides, split over e
			// columns. Example: 1080 px with a 12 dp margin at density 3 (36 px) and 2 columns
			// gives (1080 - 72) / 2 = 504.
			if( m )
			{
				if( h )
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720 )
					{
						padding = (int)Utils.dpToPx( 80.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 80.0f ) )/e;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 50.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 50.0f ) )/e;
					}								
				}
				else if( i )
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 720 )
					{
						padding = (int)Utils.dpToPx( 80.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 80.0f ) )/e;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 50.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 50.0f ) )/e;
					}				
				}
				else
				{
					Configuration config = resolveContext().getResources().getConfiguration();
					if( Build.VERSION.SDK_INT >= 13 && config.smallestScreenWidthDp >= 360 )
					{
						padding = (int)Utils.dpToPx( 12.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 12.0f ) )/e;
					}
					else 
					{
						padding = (int)Utils.dpToPx( 5.0f );
						f = ( (int)grid_width - padding - (int)Utils.dpToPx( 5.0f ) )/e;
					}				
				}		
			}	
			else	
			{
				padding = (int)Utils.dpToPx( 8.0f );
				f = ( (int)grid_width - padding - (int)Utils.dpToPx( 8.0f ) )/e;
			}	
			
			int cols = e;
			int colwidth = f;
			// Padding is recomputed from the integer column width, so the division remainder is
			// split evenly on both sides. Example: (1080 - 2 * 504) / 2 = 36.
			padding = ( grid_width - e * colwidth ) / 2;
			
			B.setPadding( (int)padding, B.getPaddingTop(), B.getPaddingRight(), B.getPaddingBottom() );	
			
			int grid_hSpacing = 0;
			// Column width is set to cols * colwidth with a negative spacing of (cols - 1) *
			// colwidth. Example: cols 2 and colwidth 504 give a column width of 1008 and a spacing
			// of -504. These three calls repeat wherever colwidth changes.
			grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;
			
			B.setHorizontalSpacing( (int)grid_hSpacing );	
			B.setColumnWidth( colwidth * cols );	

			// Multi-window: the width in dp comes from the nearest laid-out ancestor. At 800 dp or
			// more, columns are 200 dp; at 400 dp or more, 180 dp; narrower windows keep the
			// computed width.
			if( u )
			{
				int outer_width = grid_width;
				
				try	
				{
					View v = B;
					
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
				
				cols = e; 
				padding = ( grid_width - e * colwidth ) / 2;
				
				B.setPadding( (int)padding, B.getPaddingTop(), B.getPaddingRight(), B.getPaddingBottom() );	

				grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;
				B.setHorizontalSpacing( (int)grid_hSpacing );	
				B.setColumnWidth( colwidth * cols );	

				f = colwidth;		
			}
			
			// Final clamp to 138..188 dp. Padding can come out negative when e clamped columns are
			// wider than the grid.
			if ((colwidth < (int)Utils.dpToPx( 138.0f ))
				||(colwidth > (int)Utils.dpToPx( 188.0f )))
			{
				if( colwidth < (int)Utils.dpToPx( 138.0f ) )
				{
					colwidth = (int)Utils.dpToPx( 138.0f );
				}
				else if( colwidth > (int)Utils.dpToPx( 188.0f ) )
				{
					colwidth = (int)Utils.dpToPx( 188.0f );
				}
				cols = e; 
				padding = ( grid_width - e * colwidth ) / 2;
				
				B.setPadding( (int)padding, B.getPaddingTop(), B.getPaddingRight(), B.getPaddingBottom() );	

				grid_hSpacing = ( ( cols - 1 ) * colwidth + 0 ) * -1;

				B.setHorizontalSpacing( (int)grid_hSpacing );	
				B.setColumnWidth( colwidth * cols );	

				f = colwidth;			
			}			
			
			B.setOnItemClickListener( this );
			
			o = VoiceSvmCards.getCount();

			D = new SelectionGridAdapter2( this );
			B.setAdapter( D );
		}
		if( C != null )
		{
			View footer = ((LayoutInflater) resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate( R.layout.selection_list_quotes, C, false);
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
				C.addFooterView( footer, null, false );
			}
			C.setOnItemClickListener( this );
			o = VoiceSvmCards.getCount();
			E = new SelectionListAdapter( this );	
			C.setAdapter( E );
		}
		// q is set before the first clicks. Because k is still false, those clicks run even when
		// position equals q, and they apply no state.
		q = position;
		if( B != null )
		{
			// Scroll only when the item is past the first grid row.
			if( position > (e - 1) )	
			{
				B.setSelection( toGridIndex( position ) );	
			}
		    B.setChoiceMode( GridView.CHOICE_MODE_SINGLE );	
			// This first click sets k to true, so when both views exist the list click below
			// returns at once because its position already equals q.
			onItemClick( B, null, toGridIndex( position ), 0 );
		}
		if( C != null )
		{
			if( position > 0 )
			{
				C.setSelection( position );	
			}
		    C.setChoiceMode( GridView.CHOICE_MODE_SINGLE );	
			onItemClick( C, null, position, 0 );
		}
		
        
        updateInteractiveState();
		
		// From here on, clicks apply the chosen state instead of only setting the check mark.
		k = true;
        v = false;
        w = false;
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

		return false;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onCreate]" );
		if( m )
		{
			super.onCreate( savedInstanceState );
		}
		
		k = false;
		u = false;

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
			// u is set only for a 480x640 dp configuration whose converted size is below the
			// display size in pixels.
			if( ( config.screenWidthDp == 480 ) && ( config.screenHeightDp == 640 ) && ( dpi < wd ) && ( dph < hgt ) )
			{
				SbxLog.logDebug( TAG, "[onCreate] ### MULTIWINDOW_APP ###" );
				u = true;
			}
		}
		
		updateOrientation();	
		SbxLog.logDebug( TAG, "[onCreate] Window screensize " + b + "x" + c );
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
		z = menu;
		
		if( z != null )
		{
			onPrepareOptionsMenu( z );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		SbxLog.logVerbose( TAG, "[onCreateView]" );	
		View view;
		
		if( m )
		{	
			n = null;
			view = inflater.inflate( R.layout.selection_speaker_soundmode_fragment, container, false );
		}
		else
		{
			n = container;
			view = inflater.inflate( R.layout.selection_speaker_soundmode_layout, container, false );
		}
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{		
		if( d != null )
		{
	        // Clears message ids 0 to 3, including MSG_REFRESH, which stops the self-repeating
	        // refresh.
	        for( int msgId = 0; msgId < 4; msgId += 1 )
	        {
	            d.removeMessages( msgId );
	        }
		}
		if( B != null )
		{
			B.setAdapter( null );
		}
		D = null;
		if( C != null )
		{
			C.setAdapter( null );
		}
		E = null;
		n = null;
		hostContext = null;
		SbxLog.logVerbose( TAG, "[onDestroy]" );

		if( m )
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
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id )
	{
		int previousPosition = q;	
		
		if( (B != null) && (parent == B))
		{
			// Once set up, tapping the current item again does nothing.
			if( (position == toGridIndex( q )) && k )
			{
				return;
			}	
			
			if( DeviceManager.isAnimating() )
			{

				// While DeviceManager animates, user taps (non-null view) put the check back on q
				// and call animateBottomBar. Programmatic calls pass a null view and go through.
				if (view != null)
				{
					B.setItemChecked( toGridIndex( q ), true );			
					DeviceManager.animateBottomBar( resolveContext() );
					
					return;
				}
			}

			int count;		
			if( B != null )
			{
				try
				{
					count = B.getAdapter().getCount();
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
				if( k )
				{
					B.setItemChecked( toGridIndex( q ), true );
					return;
				}					
				position = 0;
			}
			
			// the divider cells cannot be selected
			if( (position >= g) && (position <= (g+1)) )
			{
				if( k )
				{
					B.setItemChecked( toGridIndex( q ), true );
					return;
				}					
				position = 0;
			}
			
			// q always holds a list index, whichever view was clicked.
			q = toListIndex( position );
			B.setItemChecked( toGridIndex( q ), true );
		}
		else if( (C != null) && (parent == C))
		{
			if( (position == q) && k )
			{
				return;
			}
			
			if( DeviceManager.isAnimating() && (view != null) )
			{
				C.setItemChecked( q, true );				
				DeviceManager.animateBottomBar( resolveContext() );
				
				return;
			}
			
			int count;			
			if( C != null )
			{
				try
				{
					count = C.getAdapter().getCount();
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
			if( (position < 0) || (position >= count) )
			{  
				if( k )
				{
					C.setItemChecked( q, true );
					return;
				}	
				position = 0;
			}

			q = position;
			C.setItemChecked( q, true );
		}
		// State is applied only after setup. Failures are only logged, and the callback below runs
		// either way.
		if( k )
		{	
			try
			{				
				String name = VoiceSvmCards.states.get( q );					
				VoiceSvmCards.applyVoiceSvmState( resolveContext(), name );
			    	
				// restoreSelection passes id -1, so a refresh does not reapply the near/far state.
				if( id >= 0 )
				{
					VoiceSvmCards.applyNearFarState( resolveContext(), name );
				}
				
				try
				{
					String name_a = VoiceSvmCards.labels.get( q );		
					if( m )
					{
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
		        if( t != null )
		        {
	        		if( t instanceof MainSpeakerFragment )
	        		{
			            ( (MainSpeakerFragment)t ).onChildAttached( this );
	        		}
	        		else if( t instanceof MainCrystalVoiceFragment )
	        		{
        				( (MainCrystalVoiceFragment)t ).onChildFragmentAdded( this );
	        		}
		        }	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
        k = true;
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
		
		if( m )
		{
			super.onPause();
		}
		// Unregistering a receiver that is not registered throws IllegalArgumentException; s
		// prevents that.
		if( s )
		{
			resolveContext().unregisterReceiver( F );
			s = false;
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
		if( m )
		{
			super.onResume();
		}		
        
		if( !s )
		{
			IntentFilter filter = new IntentFilter();	
            filter.addAction( ACTION_REFRESH_VIEW );                 
            resolveContext().registerReceiver(F, filter);
            s = true;
		}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		outState.putInt( SelectionFragment2.BUNDLE_POSITION, q );
		if( B != null )
		{
			outState.putInt( SelectionFragment2.BUNDLE_TOP, B.getFirstVisiblePosition() );
			View firstChild = B.getChildAt( 0 );
			if (firstChild != null)
			{
				outState.putInt( SelectionFragment2.BUNDLE_ITEMTOP, firstChild.getTop() );
			}
		}
		if( C != null )
		{
			// When both views exist, the list's values overwrite the grid's.
			outState.putInt( SelectionFragment2.BUNDLE_TOP, C.getFirstVisiblePosition() );
			View firstChild = C.getChildAt( 0 );
			if (firstChild != null)
			{
				outState.putInt( SelectionFragment2.BUNDLE_ITEMTOP, firstChild.getTop() );
			}
		}
		SbxLog.logVerbose( TAG, "[onSaveInstanceState]" );

		super.onSaveInstanceState( outState );
	}
		
	@Override
	public void onStart()
	{
		SbxLog.logVerbose( TAG, "[onStart]" );
		if( m )
		{
			super.onStart();
		}
	}
	
	@Override
	public void onStop()
	{
		SbxLog.logVerbose( TAG, "[onStop]" );		
		
		if( m )
		{
			super.onStop();
		}
		
		if( d != null )
		{
	        for( int msgId = 0; msgId < 4; msgId += 1 )
	        {
	            d.removeMessages( msgId );
	        }
		}
	}

}
