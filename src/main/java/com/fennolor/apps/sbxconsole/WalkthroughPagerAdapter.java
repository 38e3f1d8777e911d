package com.fennolor.apps.sbxconsole;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;

class WalkthroughPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
	final WalkthroughActivity activity;
	
	WalkthroughPagerAdapter(WalkthroughActivity activity) {
		this.activity = activity;
	}
	
	//	Called when removing the given page from the container.
	//	Implementations must be sure to remove the page.
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.destroyItem] " + position);
		
        View view = (View)object;
        ViewPager viewPager = (ViewPager)container;
        viewPager.removeView(view);
        
        return;
    }
    
    //	Return the number of pages to display.
    @Override
    public int getCount() {
    	// Page count by mode: 0 gives 5, 1 gives 3, any other value gives 8.
    	return (activity.mode == 0 ? 5 : (activity.mode == 1 ? 3 : 8));
    }
    
    //	Called when the host view is attempting to determine if an item's position has changed.
    @Override
    public int getItemPosition(Object object) {
    	SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.getItemPosition]");
    	
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // so pages always come fresh from getPageView.
        return POSITION_NONE;
    }
    
    @Override
    public int getPageIconResId(int position, boolean selected) {
    	// The tab strip asks for icons per position; when it asks for the last one, the nav button
    	// is updated with whether that page is selected.
    	if (position == (getCount() - 1))
        	activity.updateNavButton(selected, getCount());
    	
    	return (selected ? R.drawable.btn_pagination_active : R.drawable.btn_pagination_inactive);
    }
    
    //	Returns an empty string.
	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
	
	@Override
	public float getPageWidth(int position) {
		return 1.0f;
	}
	
	//	Returns true if page icon is on.
	@Override
	public boolean isPageIconOn(int position) {
		return true;
	}
	
	/*Determines whether a page View is associated with a specific key object as returned by
	instantiateItem(View, int). This method is required for a PagerAdapter to function properly.*/
	@Override
	public boolean isViewFromObject(View view, Object object) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.isViewFromObject]");
		
		// Pages are keyed by their own View, since instantiateItem returns the view itself.
		return (view == object);
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.restoreState]");
		
		return;
	}
	
	//	No state is saved.
	@Override
	public Parcelable saveState() {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.saveState]");
		
		return null;
	}
	
	//	Called to inform the adapter of which item is currently considered to be the "primary", that is the one show to the user as the current page.
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.setPrimaryItem] " + position);
		
		// currentPage feeds NextPageListener. It must be set before the analytics lookup below,
		// which indexes WALKTHROUGH_PAGES by it (mode 1 shows the add-ons pages, entries 5 to 7).
		activity.currentPage = position;
        
        activity.updateNavButton((position == (getCount() - 1)), getCount());
        
        if (activity.tabStrip != null)
    		activity.tabStrip.notifyPageTabsChanged();
        
        // Analytics failures, including an index past the end of WALKTHROUGH_PAGES, are printed
        // and never stop the page switch.
        try {
        	AnalyticsUtils.trackView((SbxApplication)activity.getApplication(), SbxApplication.WALKTHROUGH_PAGES[activity.currentPage + (activity.mode == 1 ? 5 : 0)]);
        } catch (Throwable e) {
			e.printStackTrace();
		}
        
        return;
	}
	
	//	Create the page for the given position.
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SbxLog.logVerbose("SbxConsole.WalkthroughActivity", "[ViewPagerAdapter.instantiateItem] " + position);
		
		View view = activity.getPageView(position);
        ViewPager viewPager = (ViewPager)container;
        viewPager.addView(view);
		
        return view;
	}
	
}
