/*
 * Hides the splash logo once its scale-and-fade-out animation ends, reaching the activity through
 * the splash handler that created this listener.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;

class LogoFadeOutListener implements Animation.AnimationListener
{
	final SplashHandler handler;
	
	LogoFadeOutListener(SplashHandler handler)
	{
		this.handler=handler;
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		// The logo view may be absent, so the end callback does nothing then.
		if (handler.activity.splashLogo != null)
			handler.activity.splashLogo.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}
}
