/*
 * Listens to ViewPager page changes and keeps only the latest scroll position and offset from
 * onPageScrolled; the state-change and selection callbacks do nothing.
 */
package com.fennolor.apps.sbxconsole;

import android.support.v4.view.ViewPager;

class PageScrollTracker implements ViewPager.OnPageChangeListener
{
	final ConsoleActivity activity;		
	private int position;		
	private float positionOffset;
	
	PageScrollTracker(ConsoleActivity activity)
	{
		this.activity = activity;
		
		this.position = 0;		
		this.positionOffset = 0.0f;
	}

	@Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{		
		// Overwritten on every scroll frame, so the fields always hold the most recent values.
		this.position = position;		
		this.positionOffset = positionOffset;
	}

	@Override
	public void onPageSelected(int position) 
	{
	}	
}
