/*
 * Keeps a layout visible while its hide animation plays, then makes it invisible at the end.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxconsole.widget.FragmentLayout;

class LayoutHideAnimatorListener extends AnimatorListenerAdapter 
{
	final FragmentLayout layout;
	final ConsoleActivity activity;
    
	LayoutHideAnimatorListener(ConsoleActivity activity, FragmentLayout layout)
    {
		this.activity = activity;
		this.layout   = layout;
    }	
	
	@Override
    public void onAnimationStart(Animator animation) 
    {    	
		layout.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onAnimationEnd(Animator animation) 
    {
    	layout.setVisibility(View.INVISIBLE);
    	// Clearing the activity's field at the end lets the activity see that no hide animation is
    	// still running.
    	activity.leftPanelAnimator2 = null;   	
    }
}
