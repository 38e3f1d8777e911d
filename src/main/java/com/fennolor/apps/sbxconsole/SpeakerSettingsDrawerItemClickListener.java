/*
 * Handles taps in the speaker settings drawer: the tapped row's key chooses a target, either
 * another screen of this app, the system Bluetooth settings, or a companion app that is launched
 * if installed and otherwise opened in the store through openMarketPage. Console, Bluetooth and
 * about taps finish the current screen, the walkthrough does not, and the speaker_settings row
 * launches nothing. Every path ends by closing the drawer.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

/**
 * Routes drawer taps by the row's key string, not by position, so the full and basic drawer lists
 * share one handler.
 */
class SpeakerSettingsDrawerItemClickListener implements AdapterView.OnItemClickListener
{
	/**
	 * Supplies drawerAdapter, activeActivity, drawerLayout and drawerFrame, all read at tap time.
	 */
	final SpeakerSettingsActivity activity;
	
	SpeakerSettingsDrawerItemClickListener(SpeakerSettingsActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
	{
		// With no adapter no branch matches, but the drawer is still closed at the end.
		if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("console"))
		{
			try
	        {
				// The intent is built from activeActivity, while startActivity and the transition
				// go through activity itself.
				Intent intent=new Intent(activity.activeActivity, ConsoleActivity.class);
				// CLEAR_TOP reuses an existing console instance in the task and drops whatever
				// sits above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				// Called right after startActivity so the fade animations replace the default
				// transition for this launch.
				activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
			// Runs even when the launch failed, so this screen closes either way.
			activity.finish();
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("bluetooth_settings"))
		{
			try
	        {
				// Opens the platform's Bluetooth settings screen; if no activity handles it, the
				// exception is printed and the code continues.
				Intent intent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				activity.startActivity(intent);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
			// The system Bluetooth screen opens on top, and this screen is finished whether or not
			// it started.
			activity.finish();
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("speaker_settings"))
		{
			// do nothing
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("walkthrough"))
		{
			try
	        {
				// The walkthrough launches with the same CLEAR_TOP flag and fade as the console.
				Intent intent=new Intent(activity.activeActivity, WalkthroughActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Mode 2 is passed to the walkthrough. This screen is not finished, so back
				// returns here.
				intent.putExtra("mode", 2);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("about"))
		{
			try
	        {
				// About is launched like the console, with CLEAR_TOP and a fade, and this screen
				// also finishes afterwards.
				Intent intent=new Intent(activity.activeActivity, AboutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
	        }
	        catch (ActivityNotFoundException e)
	        {
	        	e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
			activity.finish();
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("a_sbxremote"))
		{
			try
			{
				// getLaunchIntentForPackage gives null when the package is absent or has no
				// launcher activity.
				Intent intent=activity.getPackageManager().getLaunchIntentForPackage("com.fennolor.apps.sbxremote");
				// No launch intent means the app is not installed, so it falls through to the
				// store page.
				if (intent==null)
					throw new PackageManager.NameNotFoundException();
				activity.startActivity(intent);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				activity.openMarketPage("com.fennolor.apps.sbxremote");
			}
			catch (Exception e)
			{
				// Any other launch failure, such as the start itself throwing, also falls back to
				// the store page.
				e.printStackTrace();
				activity.openMarketPage("com.fennolor.apps.sbxremote");
			}
		}
		else if (activity.drawerAdapter != null && activity.drawerAdapter.keyAt(position).equals("a_sbxmegaphone"))
		{
			try
			{
				// Same launch-or-store flow as the remote app, keyed to the megaphone package.
				Intent intent=activity.getPackageManager().getLaunchIntentForPackage("com.fennolor.apps.sbxmegaphone");
				if (intent==null)
					throw new PackageManager.NameNotFoundException();
				activity.startActivity(intent);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
			}
		}

		// Closes the drawer after every tap, including keys that match no branch.
		if (activity.drawerLayout != null)
			activity.drawerLayout.closeDrawer(activity.drawerFrame);
	}
}
