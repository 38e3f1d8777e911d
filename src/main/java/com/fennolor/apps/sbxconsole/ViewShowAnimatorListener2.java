/*
 * Makes a view visible as soon as its show animation starts so it is drawn while animating in. At
 * the end it clears activity.rightPanelAnimator and leaves the view visible.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewShowAnimatorListener2 extends AnimatorListenerAdapter 
{
	final View view;
	final ConsoleActivity activity;
	ViewShowAnimatorListener2(ConsoleActivity activity, View view)
	{
		this.activity = activity;
		this.view = view;
	}
	
	@Override
    public void onAnimationStart(Animator animation) 
    {
		view.setVisibility(View.VISIBLE);
    }
	
	@Override
    public void onAnimationEnd(Animator animation) 
    {     	
		activity.rightPanelAnimator = null;
    }
}
