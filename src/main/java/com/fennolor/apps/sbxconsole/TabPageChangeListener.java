/*
 * Receives the Pro Studio pager's page-change callbacks and keeps only the most recent scroll
 * position and fractional offset. Scroll-state changes and page selection are ignored here.
 */
package com.fennolor.apps.sbxconsole;

import android.support.v4.view.ViewPager;

/**
 * Records the Pro Studio pager's latest scroll position and fractional offset; the tab itself is
 * selected through ProStudioPagerAdapter.setPrimaryItem.
 */
class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
	final ProStudioSpeakerSoundModeFragment fragment;
	/**
	 * The index of the page whose left edge is showing, as ViewPager reports it during a scroll.
	 */
	private int position;
	/**
	 * The fraction from 0 up to 1 by which the pager has moved past position toward the next page.
	 */
	private float positionOffset;

	TabPageChangeListener(ProStudioSpeakerSoundModeFragment fragment)
	{
		this.fragment = fragment;
		// Both values start at zero and change only when onPageScrolled fires.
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
		// Overwritten on every scroll frame, so only the latest frame's values are kept.
		this.position = position;
		this.positionOffset = positionOffset;
	}

	/**
	 * Left empty: selecting a page does not change the recorded position or offset.
	 */
	@Override
	public void onPageSelected(int position)
	{
	}
}
