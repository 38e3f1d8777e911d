/*
 * Makes the splash image visible when its scale-and-fade-in animation ends, reaching the image
 * through the splash handler's activity.
 */
package com.fennolor.apps.sbxconsole;

import android.view.View;
import android.view.animation.Animation;

class TextFadeInListener implements Animation.AnimationListener
{
	final SplashHandler handler;

	TextFadeInListener(SplashHandler handler)
	{
		this.handler=handler;
	}

	@Override
	public void onAnimationStart(Animation anim)
	{
	}

	@Override
	public void onAnimationEnd(Animation anim)
	{
		// Skipped when the image view is absent.
		if (handler.activity.splashImage != null)
			handler.activity.splashImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation anim)
	{
	}
}
