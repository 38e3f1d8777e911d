/*
 * Hosts three page views that the activity builds in advance (pagerView1 to pagerView3) and moves
 * them between the activity's root FrameLayout and the ViewPager rather than inflating new ones.
 * instantiateItem takes a page out of the root layout, resets its transform and shows it inside
 * the pager. destroyItem puts it back into the root layout as an invisible view behind the pager.
 * setPrimaryItem asks the activity to refresh the layout of the page that became current.
 * getPageTitleColor gives the tab strip colours that are dimmed when the matching device switch
 * exists but its feature is off.
 */
package com.fennolor.apps.sbxconsole;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fennolor.apps.sbxconsole.widget.PagerSlidingTabStrip;

class ConsolePagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.TextTabProvider {
	
	final ConsoleActivity activity;
	ConsolePagerAdapter(ConsoleActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) 
    {	
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.destroyItem] " + position);

		// The same object returned by instantiateItem, so it is one of the activity's page views.
		View view = ((View) object);
		
		((ViewPager) container).removeView(view);
				
		final FrameLayout layout = (FrameLayout)activity.findViewById(R.id.rootview);
						
		if(view != null) {			
			view.setTranslationX(0.0f);		
	    	view.setScaleX(1.0f);
	    	view.setScaleY(1.0f);
	    	view.setAlpha(1.0f);
			view.setVisibility(View.INVISIBLE);			
		}
    	
		// The view is parked in the root layout instead of being dropped, and the pager is raised
		// so the parked view stays behind it.
		if(layout != null) {	
			layout.addView(view);
			((ViewPager) container).bringToFront();
		}				
    }

	@Override
    public int getCount() 
    {		
        // The page count comes from the activity field, while titles and views are only defined
        // for positions 0 to 2; any other position gets an empty title.
        return activity.mOffscreenLimit;
    }
	
	@Override
	public CharSequence getPageTitle(int position) 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.getPageTitle]");

		return position == 0 ? activity.getString(R.string.speaker) : 
			   position == 1 ? activity.getString(R.string.crystal_voice) : 
			   position == 2 ? activity.getString(R.string.addons) : "";
	}

	@Override
	public float getPageWidth(int position) 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.getPageWidth]");

		return 1.0f;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) 
	{		
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.instantiateItem] " + position);
		
		// Any position other than 1 or 2 falls through to the first page view.
		View view = (position == 2) ? activity.pagerView3 : 
			        (position == 1) ? activity.pagerView2 : 
			        	              activity.pagerView1;
		
		final FrameLayout layout = (FrameLayout)activity.findViewById(R.id.rootview);
				
		// A view can have only one parent, and ViewGroup.addView throws if it is still attached,
		// so it must leave the root layout before the pager adds it.
		if(layout != null)
			layout.removeView(view);
					
		// Clears the translation, scale and alpha that a page transformer may have left, so the
		// page never reappears shrunk or faded.
		if(view != null) 
		{		
			view.setTranslationX(0.0f);		
	    	view.setScaleX(1.0f);
	    	view.setScaleY(1.0f);
	    	view.setAlpha(1.0f);		
	    	view.setVisibility(View.VISIBLE);		
		}
		
        ((ViewPager) container).addView(view);

		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.isViewFromObject]");

		return (view == object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.restoreState]");
	}

	@Override
	public Parcelable saveState() 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.saveState]");

		// Returning null keeps no adapter state, and restoreState ignores whatever it is given.
		return null;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) 
	{
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.setPrimaryItem] " + position);

		// While a sub-mode is active, landing on a page other than currentMode makes the activity
		// navigate back first.
		if(activity.activeMode > 0 && position != activity.currentMode) {			
			activity.navigateBack();
		}		

		// activeMode is read again after the possible navigateBack call, and inside this branch
		// every activeMode > 0 argument is false.
		if(activity.activeMode == 0)
		{
			if(position == 0) {
				activity.updateLayout(activity.activeMode > 0);
			}
			else if(position == 1) {
				activity.applyPanelLayout(activity.activeMode > 0);
			}
			else if(position == 2) {
				activity.applyLayoutState(activity.activeMode > 0);
			}
		}
	}

	@Override
	public int getPageTitleColor(int position, boolean selected) {
		SbxLog.logVerbose("SbxConsole.ConsoleActivity", "[ViewPagerAdapter.getPageTitleColor]");
		
		if(position == 0) {			
			if(selected) {
				// The alpha byte is 0x59 instead of 0xFF when the device has a speaker switch and
				// SBX is off. For example, selected with the switch present and sbxEnabled false
				// gives 0x59F7920C.
				return (DeviceControl.hasSpeakerSwitch() && !ConsoleState.sbxEnabled)? 0x59F7920C : 0xFFF7920C;
			} else {
				return (DeviceControl.hasSpeakerSwitch())? 
						(ConsoleState.sbxEnabled)? 0xFFFFFFFF : 0x59FFFFFF : 
							0xFFFFFFFF;
			}
		} 
		else if(position == 1) {				
			if(selected) {
				return (DeviceControl.hasMicSwitch() && !ConsoleState.voiceFocusEnabled)? 0x59F7920C : 0xFFF7920C;
			} else {
				return (DeviceControl.hasMicSwitch())? 
						(ConsoleState.voiceFocusEnabled)? 0xFFFFFFFF : 0x59FFFFFF : 
							0xFFFFFFFF;
			}
		}
		else if(position == 2) {
			return selected ? 0xFFF7920C : 0xFFFFFFFF;
		}		

		// A position outside 0 to 2 gets 0, which is a fully transparent colour.
		return 0;
	}
}
