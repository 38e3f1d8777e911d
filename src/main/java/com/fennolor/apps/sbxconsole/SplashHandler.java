/*
 * Runs the splash sequence on the UI thread as numbered messages: show or hide the progress
 * indicator, play the start-up tune, start the frame-animated logo, swap the logo for the splash
 * image with scale and fade animations, and open the console screen. Each case reads shared fields
 * of the splash activity, such as the sound pool, the loaded flag and the logo and image views,
 * and skips its work when that view or sound is not ready. The tune message is queued by the load
 * listener once the sound has loaded.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class SplashHandler extends Handler
{
	final SplashActivity activity;
	
	SplashHandler(SplashActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void handleMessage(Message message)
	{
		switch (message.what)
		{
			case 5: // show progress bar
				activity.setProgressBarIndeterminateVisibility(true);
				break;
			case 6: // hide progress bar
				activity.setProgressBarIndeterminateVisibility(false);
				break;
			case 1: // play tune
				SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_PLAY_TUNE]");
				// Before the load listener sets the loaded flag, a tune message does nothing.
				if (activity.soundPool != null && activity.soundLoaded)
				{
					AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
					float volume = 0.08f;
					// Current music volume as a fraction of its maximum; for example, 5 of 15
					// gives 0.333.
					float currentVol = (float)audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// A muted stream gives 0, so the default of 0.08 is kept.
					if (currentVol > 0)
					{
						// The playback level is aimed at about 0.08 of full volume, then halved
						// once for each threshold passed: at 0.333 this gives 0.24, which is
						// halved once to 0.12.
						volume = 0.08f / currentVol;
						SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_PLAY_TUNE] volume1 "+volume);
						if (currentVol > 0.2f)
							volume /= 2;
						if (currentVol > 0.4f)
							volume /= 2;
						if (currentVol > 0.8f)
							volume /= 2;
					}
					// Clamps the level to the 0 to 1 range; a low stream such as 1 of 15 would
					// otherwise ask for 1.2.
					if (volume > 1.0f)
						volume = 1.0f;
					if (volume < 0)
						volume = 0;
					SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_PLAY_TUNE] volume2 "+volume);
					// Plays at the same level on both channels, with priority 1, no loop and
					// normal rate.
					activity.soundPool.play(activity.soundId, volume, volume, 1, 0, 1.0f);
				}
				break;
			case 2: // play logo
				SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_PLAY_LOGO]");
				if (activity.splashLogo != null)
				{
					// The drawable is cast to a frame animation, and start runs its frames on the
					// logo view.
					AnimationDrawable logoAnimation = (AnimationDrawable)activity.getResources().getDrawable(R.drawable.creative);
					activity.splashLogo.setImageDrawable(logoAnimation);
					logoAnimation.start();
				}
				break;
			case 3: // play splash
				SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_PLAY_SPLASH]");
				if (activity.splashLogo != null)
				{
					Animation scaleFadeOutAnim = AnimationUtils.loadAnimation(activity.currentContext, R.anim.view_scalein_fadeout);
					if (scaleFadeOutAnim != null)
					{
						// When the fade-out ends, the listener hides the logo so it does not
						// reappear at full size.
						scaleFadeOutAnim.setAnimationListener(new LogoFadeOutListener(this));
					    scaleFadeOutAnim.setStartOffset(0L);
						activity.splashLogo.startAnimation(scaleFadeOutAnim);
					}
					else
					{
						// Without a loaded animation, the logo is hidden at once.
						activity.splashLogo.setVisibility(View.INVISIBLE);
					}
				}
				if (activity.splashImage != null)
				{
                    Animation scaleFadeInAnimation = AnimationUtils.loadAnimation(activity.currentContext, R.anim.view_scalein_fadein);
                    if (scaleFadeInAnimation != null)
                    {
                        scaleFadeInAnimation.setAnimationListener(new TextFadeInListener(this));
                        // The image begins half a second after the logo starts fading, and it is
                        // set visible right after the animation starts.
                        scaleFadeInAnimation.setStartOffset(500L);
                        activity.splashImage.startAnimation(scaleFadeInAnimation);
                        activity.splashImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                    	activity.splashImage.setVisibility(View.VISIBLE);
                    }
				}
				break;
			case 4: // go to stage
				SbxLog.logDebug("SbxConsole.SplashActivity", "[MSG_GOTO_STAGE]");
				try
                {
					Intent intent=new Intent(activity.currentContext, ConsoleActivity.class);
					intent.putExtra("no_splash", true);
					intent.putExtra("first_start", true);
					activity.startActivity(intent);
					// Cross-fades between screens, then finishes the splash so Back does not
					// return to it.
					activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
					activity.finish();
                }
                catch (ActivityNotFoundException e)
                {
                	// If the console screen cannot be started, the error is printed and the splash
                	// stays open.
                	e.printStackTrace();
                }
				break;
		}
	}
}
