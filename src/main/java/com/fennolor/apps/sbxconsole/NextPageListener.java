/*
 * Moves the walkthrough pager one page forward with smooth scrolling, using the page count fixed
 * at construction.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;

class NextPageListener implements View.OnClickListener {
	final WalkthroughActivity activity;
	final int pageCount;
	
	NextPageListener(WalkthroughActivity activity, int pageCount) {
		this.activity = activity;
		this.pageCount = pageCount;
	}
	
	@Override
	public void onClick(View v) {
        int newPage = activity.currentPage + 1;
        
        // With pageCount 5 and currentPage 4, newPage is 5 and fails the check, so a click on the
        // last page does nothing.
        if (newPage >= 0 && newPage < pageCount) {
	    	if (activity.viewPager != null) {
	    		activity.viewPager.setCurrentItem(newPage, true);
	    	}
        }
	}
	
}
