/*
 * Shows the megaphone card list in a ListView, either inside an activity or, after setHostMode
 * turns activity hosting off, on a caller-supplied context that onResume treats as a Service.
 * onCreate measures the window. onActivityCreated picks a pane layout from the smallest screen
 * width, restores or looks up the selection, builds the adapter and sends the initial selection
 * through onItemClick. onItemClick checks a position, stores the chosen card in MegaphoneCards and
 * reports it to the DialChangeListener. While the fragment is resumed, a RefreshReceiver listens
 * for the refresh broadcast and calls refreshList, which rebuilds the list only when the
 * visibility flag flips.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorSet;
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
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;

public class MainMegaphoneFragment
  extends Fragment
  implements AdapterView.OnItemClickListener
{
  /**
   * Window size in pixels, set by updateOrientation; on API 13 and later it comes from the
   * configuration's dp size rather than the raw display metrics.
   */
  public int windowWidth;
  public int windowHeight;
  
  /**
   * Pane flags are set in onActivityCreated and at most one of them is true; landscapePane and
   * portraitPane switch the list to single-choice mode with a checked row.
   */
  boolean landscapePane = false;
  private boolean portraitPane = false;
  private boolean singlePane = true;
  
  /**
   * Context used instead of getActivity() when hostedByActivity is false; setHostMode clears it in
   * activity mode and onDestroy always clears it.
   */
  public Context fallbackContext = null;
  /**
   * False until onActivityCreated has made its initial selection; onItemClick uses it to tell that
   * first call apart from later clicks.
   */
  private boolean listReady = false;
  /**
   * True when either detail container in the activity layout exists and is visible; set to false
   * when not hosted by an activity.
   */
  private boolean hasVisibleDetailPane = true;
  
  /**
   * When false, onCreate, onActivityCreated, onStart, onResume, onPause, onStop and onDestroy skip
   * their super call and use fallbackContext.
   */
  boolean hostedByActivity = true;
  
  private View fragmentView = null;
  
  /**
   * itemCount is the number of rows to show, 1 while the list is hidden, and dataVersion is bumped
   * on each rebuild; both are package-visible, and the adapter is built with this fragment.
   */
  int itemCount = 0;
  int dataVersion = 0;
  
  /**
   * Checked list position, written by onItemClick and onActivityCreated and saved under the key
   * "position".
   */
  private int selectedPosition = 0;
  /**
   * Starts true, so the first refreshList call rebuilds only if the computed visibility is false.
   */
  boolean listVisible = true;
  
  /**
   * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause.
   */
  private boolean receiverRegistered = false;
  private boolean multiWindow = false;
  /**
   * freshStart and restoringState describe how onActivityCreated was entered; both are reset at
   * its end, so restoringState only suppresses animation and listener calls during that setup.
   */
  private boolean freshStart = true;
  private boolean restoringState = false;
  
  private int orientation = -1;
  private Menu optionsMenu = null;
  
  ListView listView = null;
  MegaphoneListAdapter adapter = null;
  
  /**
   * Layout animation taken from the inflated ListView and kept, so it can be reapplied after a
   * restore has cleared it from the view.
   */
  private LayoutAnimationController listAnimation = null;
  private AnimatorSet animatorSet = null;
  
  private int pendingSelection = -1;
  
  /**
   * Set from the host activity in onAttach or through setListener; cleared in onDestroy.
   */
  private DialChangeListener listener = null;
  
  private BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
  
  /**
   * Its messages with what values 0 to 3 are removed in onStop and onDestroy.
   */
  public final Handler refreshHandler = new MainMegaphoneRefreshHandler(this);
  
  public static final String[] titles = { "Titles 1", "Titles 2", "Titles 3", "Titles 4", "Titles 5", "Titles 6", "Titles 7", "Titles 8" };
  
  /**
   * Returns the activity in activity mode, otherwise fallbackContext, which is null if setHostMode
   * was given none.
   */
  final Context getHostContext()
  {
    return this.hostedByActivity ? getActivity() : this.fallbackContext;
  }
  
  private void updateOrientation()
  {
    Configuration cfg = getHostContext().getResources().getConfiguration();
    if (orientation == cfg.orientation) {
      SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[updateOrientation] unchanged.");
    }
    DisplayMetrics displaymetrics = getHostContext().getResources().getDisplayMetrics();
    int vw = displaymetrics.widthPixels;
    int vh = displaymetrics.heightPixels;
    // 2 is Configuration.ORIENTATION_LANDSCAPE; any other value, undefined included, is recorded
    // as portrait (1).
    if (cfg.orientation == 2)
    {
      SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[updateOrientation] LANDSCAPE.");
      orientation = 2;
      windowWidth = vw;
      windowHeight = vh;
    }
    else
    {
      SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[updateOrientation] PORTRAIT.");
      orientation = 1;
      windowWidth = vw;
      windowHeight = vh;
    }
    // Zero dp sizes mean the configuration gave none, so the display metrics stay in use.
    if ((Build.VERSION.SDK_INT >= 13) && (cfg.screenWidthDp > 0) && (cfg.screenHeightDp > 0))
    {
      // Unit 1 is dip, so dp is converted to pixels and rounded to nearest: 360 dp at density 3.0
      // gives 1080.0 + 0.5, truncated to 1080.
      windowWidth = ((int)(0.5F + TypedValue.applyDimension(1, cfg.screenWidthDp, displaymetrics)));
      windowHeight = ((int)(0.5F + TypedValue.applyDimension(1, cfg.screenHeightDp, displaymetrics)));
      
      SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[updateOrientation] sw" + cfg.smallestScreenWidthDp + " " + cfg.screenWidthDp + "x" + cfg.screenHeightDp);
    }
  }
  
  // Rebuilds the list when the visibility state changes: a single entry when hidden, all cards otherwise.
  final void refreshList()
  {
    // The list is rebuilt only when the computed visibility differs from the previous value; a
    // call with no change does nothing.
    boolean oldVisibility = this.listVisible;
    this.listVisible = ConsoleState.megaphoneEnabled;
    // A syncCount of 28 or more forces the list visible whatever the setting is.
    if (SbxApplication.syncCount >= 28) {
      this.listVisible = true;
    }
    if (this.listVisible != oldVisibility)
    {
      int count;
      if (!this.listVisible)
      {
        if (this.listView != null)
        {
          this.itemCount = 1;
          this.dataVersion += 1;
          // notifyDataSetChanged lets an existing adapter pick up the new itemCount; a new adapter
          // is created only when none exists.
          if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
          } else {
            this.listView.setAdapter(this.adapter = new MegaphoneListAdapter(this));
          }
          if (this.listAnimation != null)
          {
            this.listView.setLayoutAnimation(this.listAnimation);
            if (this.hostedByActivity)
            {
              // Under an activity during a restore, the animation is cleared so the restored rows
              // do not replay it; listAnimation still holds it for later rebuilds.
              if (this.restoringState) {
                this.listView.setLayoutAnimation(null);
              } else {
                this.listView.startLayoutAnimation();
              }
            }
            else {
              this.listView.startLayoutAnimation();
            }
          }
          this.listView.setSelection(0);
        }
      }
      else if (this.listView != null)
      {
        count = MegaphoneCards.getCount();
        
        this.itemCount = count;
        
        this.dataVersion += 1;
        if (this.adapter != null) {
          this.adapter.notifyDataSetChanged();
        } else {
          this.listView.setAdapter(this.adapter = new MegaphoneListAdapter(this));
        }
        if (this.listAnimation != null)
        {
          this.listView.setLayoutAnimation(this.listAnimation);
          if (this.hostedByActivity)
          {
            if (this.restoringState) {
              this.listView.setLayoutAnimation(null);
            } else {
              this.listView.startLayoutAnimation();
            }
          }
          else {
            this.listView.startLayoutAnimation();
          }
        }
        this.listView.setSelection(0);
        
        // The rebuild scrolled to row 0, so two-pane layouts scroll back to the stored selection
        // when it is past the first row and check it again.
        int sel = this.selectedPosition;
        if (this.landscapePane)
        {
          if (sel > 0) {
            this.listView.setSelection(sel);
          }
          this.listView.setItemChecked(sel, true);
        }
        else if (this.portraitPane)
        {
          if (sel > 0) {
            this.listView.setSelection(sel);
          }
          this.listView.setItemChecked(sel, true);
        }
      }
    }
  }
  
  public void attachFragment(Fragment fragment) {}
  
  /**
   * Replaces the listener taken in onAttach; onDestroy clears it.
   */
  public void setListener(DialChangeListener dialChangeListener) {

    this.listener = dialChangeListener;
  }
  
  /**
   * Call before the lifecycle callbacks run, because they read hostedByActivity and, when it is
   * false, take their context from fallbackContext.
   */
  public void setHostMode(boolean y, Context context)
  {
    this.hostedByActivity = y;
    if (this.hostedByActivity) {
      this.fallbackContext = null;
    } else {
      this.fallbackContext = context;
    }
  }
  
  public void onActivityCreated(Bundle savedInstanceState)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onActivityCreated]");
    if (this.hostedByActivity) {
      super.onActivityCreated(savedInstanceState);
    }
    // DeviceControl.init and DeviceManager.loadAllCards run before MegaphoneCards is queried
    // below.
    DeviceControl.init(getHostContext());
    DeviceManager.loadAllCards(getHostContext());
    if (this.hostedByActivity)
    {
      // On API 13 and later, a smallest width of 600 dp or more picks a two-pane layout by
      // orientation (1 is portrait), for example sw720 in landscape gives landscapePane; below 600
      // dp it is single pane. Below API 13 the field defaults, single pane, stay.
      if (Build.VERSION.SDK_INT >= 13)
      {
        this.landscapePane = false;
        this.portraitPane = false;
        this.singlePane = false;
        
        Configuration config = getHostContext().getResources().getConfiguration();
        if (config.smallestScreenWidthDp >= 600)
        {
          if (config.orientation == 1) {
            this.portraitPane = true;
          } else {
            this.landscapePane = true;
          }
        }
        else {
          this.singlePane = true;
        }
      }
      View v = getActivity().findViewById(R.id.selection_fragment1);
      View v2 = getActivity().findViewById(R.id.selection_fragment2);
      // Visibility 0 is View.VISIBLE.
      this.hasVisibleDetailPane = (((v != null) && (v.getVisibility() == 0)) || ((v2 != null) && (v2.getVisibility() == 0)));
    }
    else
    {
      this.landscapePane = false;
      this.portraitPane = false;
      this.singlePane = true;
      this.hasVisibleDetailPane = false;
    }
    int sel = 0;
    int top = 0;
    int posy = 0;
    // A saved state supplies the selection plus the first visible row and its pixel offset as
    // written by onSaveInstanceState; otherwise the selection comes from MegaphoneCards.findIndex.
    if (savedInstanceState != null)
    {
      this.freshStart = false;
      this.restoringState = true;
      
      sel = savedInstanceState.getInt("position", 0);
      top = savedInstanceState.getInt("top", 0);
      posy = savedInstanceState.getInt("itemtop", 0);
    }
    else
    {
      this.freshStart = true;
      this.restoringState = false;
      
      sel = MegaphoneCards.findIndex(getHostContext(), 0);
    }
    if (this.hostedByActivity) {
      this.listView = ((ListView)getView().findViewById(R.id.mainlist));
    } else {
      // Outside an activity, the list is looked up under fragmentView, which onCreateView set to
      // the container it was given.
      this.listView = ((ListView)this.fragmentView.findViewById(R.id.mainlist));
    }
    if (this.listView != null) {
      this.listView.setFadingEdgeLength(0);
    }
    // Utils.displayMetrics is shared and filled only once, by whichever instance gets here first.
    if (Utils.displayMetrics == null) {
      Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();
    }
    if (this.listView != null)
    {
      this.listView.setOnItemClickListener(this);
      
      this.itemCount = MegaphoneCards.getCount();
      
      this.listView.setAdapter(this.adapter = new MegaphoneListAdapter(this));
      if (Build.VERSION.SDK_INT >= 11)
      {
        // Lower friction and a scaled-down fling velocity change how far and how fast the list
        // flings.
        this.listView.setFriction(0.01F);
        this.listView.setVelocityScale(0.3F);
      }
      // Captured before the first startLayoutAnimation so refreshList can reapply it.
      this.listAnimation = this.listView.getLayoutAnimation();
      if (this.hostedByActivity)
      {
        if (this.restoringState) {
          this.listView.setLayoutAnimation(null);
        } else {
          this.listView.startLayoutAnimation();
        }
      }
      else {
        this.listView.startLayoutAnimation();
      }
    }
    // A non-card index steps back one row, for example 4 becomes 3, without checking again; in
    // two-pane layouts onItemClick then falls back to 0 if row 3 is not a card either.
    if (!MegaphoneCards.isCard(sel)) {
      sel--;
    }
    this.selectedPosition = sel;
    if (this.listView != null)
    {
      // Two-pane layouts use single-choice mode (1) and route the selection through onItemClick
      // with a null view; since listReady is still false, that skips MegaphoneCards.setSelected
      // and passes false as the listener's last argument.
      if (this.landscapePane)
      {
        if (sel > 0) {
          this.listView.setSelection(sel);
        }
        this.listView.setChoiceMode(1);
        onItemClick(this.listView, null, sel, 0L);
      }
      else if (this.portraitPane)
      {
        if (sel > 0) {
          this.listView.setSelection(sel);
        }
        this.listView.setChoiceMode(1);
        onItemClick(this.listView, null, sel, 0L);
      }
      else if (this.restoringState)
      {
        this.listView.setSelectionFromTop(top, posy);
      }
    }
    // refreshList runs while restoringState is still set, so a restored list is not animated
    // again.
    refreshList();
    
    // Flags are reset here so later clicks and refreshes take their normal path.
    this.listReady = true;
    
    this.freshStart = false;
    this.restoringState = false;
  }
  
  public void onAttach(Activity activity)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onAttach]");
    super.onAttach(activity);
    try
    {
      // The host activity must implement DialChangeListener; otherwise attaching fails with a
      // ClassCastException that names the activity.
      this.listener = ((DialChangeListener)activity);
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() + " must implement MainMegaphoneFragmentListener");
    }
  }
  
  public void onConfigurationChanged(Configuration newConfig)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onConfigurationChanged]");
    super.onConfigurationChanged(newConfig);
    // Recomputes orientation and window size from the host context's current configuration.
    updateOrientation();
  }
  
  public boolean onContextItemSelected(MenuItem item)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onContextItemSelected]");
    // No context items are handled, and returning false lets other handlers take the selection.
    if (item != null) {
      item.getItemId();
    }
    return false;
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onCreate]");
    if (this.hostedByActivity) {
      super.onCreate(savedInstanceState);
    }
    this.listReady = false;
    this.multiWindow = false;
    DisplayMetrics displaymetrics = getHostContext().getResources().getDisplayMetrics();
    int vw = displaymetrics.widthPixels;
    int vh = displaymetrics.heightPixels;
    SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[onCreate] metrics " + displaymetrics.widthPixels + "x" + displaymetrics.heightPixels);
    
    Configuration cfg = getHostContext().getResources().getConfiguration();
    int wdp = (int)TypedValue.complexToDimensionPixelSize(cfg.screenWidthDp, getHostContext().getResources().getDisplayMetrics());
    int hdp = (int)TypedValue.complexToDimensionPixelSize(cfg.screenHeightDp, getHostContext().getResources().getDisplayMetrics());
    
    SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[onCreate] sw" + cfg.smallestScreenWidthDp + " " + cfg.screenWidthDp + "x" + cfg.screenHeightDp);
    // A 480x640 dp configuration smaller than the physical display indicates a multi-window host
    if ((Build.VERSION.SDK_INT >= 13) && 
      (cfg.screenWidthDp == 480) && (cfg.screenHeightDp == 640) && 
      (wdp < vw) && (hdp < vh))
    {
      SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[onCreate] ### MULTIWINDOW_APP ###");
      this.multiWindow = true;
    }
    // Fills windowWidth and windowHeight, logged below.
    updateOrientation();
    
    SbxLog.logDebug("SbxConsole.MainMegaphoneFragment", "[onCreate] Window screensize " + this.windowWidth + "x" + this.windowHeight);
  }
  
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onCreateContextMenu]");
    AdapterView.AdapterContextMenuInfo info;
    try
    {
      // A null menuInfo casts fine, while a non-adapter one is logged as an error; no items are
      // added, and the warning is logged only when the view is null.
      info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      if (v != null) {
        return;
      }
    }
    catch (ClassCastException e)
    {
      SbxLog.logError("SbxConsole.MainMegaphoneFragment", "bad menuInfo", e);
      return;
    }
    SbxLog.logWarning("SbxConsole.MainMegaphoneFragment", "[onCreateContextMenu] invalid item.");
  }
  
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // Inflates the effects menu, keeps it in optionsMenu and prepares it straight away.
    super.onCreateOptionsMenu(menu, null);
    inflater.inflate(R.menu.sbxeffectsmenu, menu);
    this.optionsMenu = menu;
    if (this.optionsMenu != null) {
      onPrepareOptionsMenu(this.optionsMenu);
    }
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onCreateView]");
    if (this.hostedByActivity) {
      this.fragmentView = null;
    } else {
      this.fragmentView = container;
    }
    View fragmentView = inflater.inflate(R.layout.main_speaker_fragment, container, false);
    
    return fragmentView;
  }
  
  public void onDestroy()
  {
    // Drops pending refresh messages 0 to 3 and detaches the adapter before releasing references;
    // super.onDestroy is called only in activity mode.
    if (this.refreshHandler != null)
    {
      for (int x = 0; x < 4; x++) {
        this.refreshHandler.removeMessages(x);
      }
    }
    if (this.listView != null) {
      this.listView.setAdapter(null);
    }
    this.adapter = null;
    
    this.listener = null;
    
    this.fragmentView = null;
    this.fallbackContext = null;
    
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onDestroy]");
    if (this.hostedByActivity) {
      super.onDestroy();
    }
  }
  
  public void onDestroyView()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onDestroyView]");
    super.onDestroyView();
  }
  
  public void onDetach()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onDetach]");
    super.onDetach();
  }
  
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    boolean y = true;
    int listCount = 0;
    int oldPos = -1;
    int newPos = -1;
    if (this.listView == null) {
      return;
    }
    // Ignores clicks from any other list and, once ready in landscape, a repeat click on the
    // current row.
    if ((parent != this.listView) || ((this.landscapePane) && (position == this.selectedPosition) && (this.listReady))) {
      return;
    }
    oldPos = this.selectedPosition;
    try
    {
      listCount = this.listView.getAdapter().getCount();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      listCount = 0;
    }
    int sel;
    // After setup, an out-of-range position checks the previous row again and returns; before
    // setup it falls back to row 0. Example: position 9 with 5 rows and listReady true keeps
    // selectedPosition checked.
    if ((position < 0) || (position >= listCount))
    {
      if (this.listReady)
      {
        this.listView.setItemChecked(this.selectedPosition, true);
        return;
      }
      sel = 0;
    }
    else
    {
      sel = position;
    }
    // Rows that are not cards are treated the same way.
    if (!MegaphoneCards.isCard(sel))
    {
      if (this.listReady)
      {
        this.listView.setItemChecked(this.selectedPosition, true);
        return;
      }
      sel = 0;
    }
    newPos = sel;
    this.selectedPosition = sel;
    this.listView.setItemChecked(sel, true);
    // The card name is stored only after setup, so the initial selection from onActivityCreated is
    // not written back; failures are printed and ignored.
    if (this.listReady)
    {
      try
      {
        String targetcard = MegaphoneCards.values.get(sel);
        
        MegaphoneCards.setSelected(getHostContext(), targetcard);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // The listener gets the new and old positions and whether a row view was clicked; it is not
    // called during a restore.
    if (!this.restoringState)
    {
      if (this.listener != null) {
        this.listener.onDialChanged(newPos, oldPos, view != null ? y : false);
      }
    }
    // Marks setup as done after the first call.
    this.listReady = y;
  }
  
  /**
   * No item ids are handled here; every item goes to the superclass.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    default: 
      return super.onOptionsItemSelected(item);
    }
  }
  
  public void onPause()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onPause]");
    if (this.hostedByActivity) {
      super.onPause();
    }
    // Unregisters only if onResume registered, since unregistering a receiver that is not
    // registered throws.
    if (this.receiverRegistered)
    {
      getHostContext().unregisterReceiver(this.refreshReceiver);
      this.receiverRegistered = false;
    }
  }
  
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
  }
  
  public void onResume()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onResume]");
    if (this.hostedByActivity) {
      super.onResume();
    }
    if (!this.receiverRegistered)
    {
      IntentFilter dismissalFilter = new IntentFilter();
      dismissalFilter.addAction("com.fennolor.apps.sbxconsole.action.REFRESH_VIEW");
      
      // Registered on the host context, so outside an activity the receiver is bound to
      // fallbackContext.
      getHostContext().registerReceiver(this.refreshReceiver, dismissalFilter);
      this.receiverRegistered = true;
    }
    try
    {
      // Outside an activity, fallbackContext must be a Service to reach the application; any
      // failure in tracking, that cast included, is printed and ignored.
      if (this.hostedByActivity) {
        AnalyticsUtils.trackView((SbxApplication)getActivity().getApplication(), "Megaphone View");
      } else {
        AnalyticsUtils.trackView((SbxApplication)((Service)this.fallbackContext).getApplication(), "Megaphone View");
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    // The keys match those read in onActivityCreated; itemtop is written only when a row view
    // exists, and missing keys read back as 0.
    outState.putInt("position", this.selectedPosition);
    if (this.listView != null)
    {
      outState.putInt("top", this.listView.getFirstVisiblePosition());
      View v = this.listView.getChildAt(0);
      if (v != null) {
        outState.putInt("itemtop", v.getTop());
      }
    }
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onSaveInstanceState]");
    super.onSaveInstanceState(outState);
  }
  
  public void onStart()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onStart]");
    if (this.hostedByActivity) {
      super.onStart();
    }
  }
  
  public void onStop()
  {
    SbxLog.logVerbose("SbxConsole.MainMegaphoneFragment", "[onStop]");
    if (this.hostedByActivity) {
      super.onStop();
    }
    // Pending refresh messages 0 to 3 are dropped when the fragment stops.
    if (this.refreshHandler != null)
    {
      for (int x = 0; x < 4; x++) {
        this.refreshHandler.removeMessages(x);
      }
    }
  }
}
