/*
 * Animator callbacks for the add-ons details screen: the web view is shown when the fade starts,
 * and the activity's fadeAnimator reference is cleared when it ends.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class AddOnsAnimatorListener extends AnimatorListenerAdapter {
	final AddOnsDetailsActivity activity;
	
	AddOnsAnimatorListener(AddOnsDetailsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		activity.fadeAnimator = null;
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
		activity.webView.setVisibility(View.VISIBLE);
	}
	
}
