/*
 * Handles taps in the navigation drawer by reading the tapped row's key from drawerAdapter. The
 * console key only closes the drawer, and the Bluetooth settings key opens the system screen. The
 * speaker settings, walkthrough and about keys start this app's activities with a fade transition.
 * Two companion app keys launch the installed package, or open its store page through
 * openMarketPage when the package is missing. The drawer closes after every tap when drawerLayout
 * exists.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final ConsoleActivity activity;

	DrawerItemClickListener(ConsoleActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The outer check skips every action for the console key; with a null adapter no branch
		// runs either.
		if (this.activity.drawerAdapter == null || !this.activity.drawerAdapter.getItemKey(position).equals("console")) {
			if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("bluetooth_settings")) {
				try {
					Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
					this.activity.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("speaker_settings")) {
				try {
					Intent intent = new Intent(this.activity.context, SpeakerSettingsActivity.class);
					// The three in-app screens use the same intent flags, and the fade pair
					// replaces the default transition.
					intent.setFlags(67108864);
					this.activity.startActivity(intent);
					this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("walkthrough")) {
				try {
					Intent intent = new Intent(this.activity.context, WalkthroughActivity.class);
					intent.setFlags(67108864);
					// Walkthrough is the only target that gets an extra: mode 2.
					intent.putExtra("mode", 2);
					this.activity.startActivity(intent);
					this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("about")) {
				try {
					Intent intent = new Intent(this.activity.context, AboutActivity.class);
					intent.setFlags(67108864);
					this.activity.startActivity(intent);
					this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("a_sbxremote")) {
				try {
					Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage("com.fennolor.apps.sbxremote");
					// getLaunchIntentForPackage returns null when the package is not installed or
					// has no launcher entry; throwing NameNotFoundException sends that case to the
					// store page.
					if (intent == null) {
						throw new PackageManager.NameNotFoundException();
					}

					this.activity.startActivity(intent);
				}
				catch (PackageManager.NameNotFoundException e) {
					this.activity.openMarketPage("com.fennolor.apps.sbxremote");
				}
				catch (Exception e) {
					e.printStackTrace();
					this.activity.openMarketPage("com.fennolor.apps.sbxremote");
				}
			}
			else if (this.activity.drawerAdapter != null && this.activity.drawerAdapter.getItemKey(position).equals("a_sbxmegaphone")) {
				try {
					Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage("com.fennolor.apps.sbxmegaphone");
					if (intent == null) {
						throw new PackageManager.NameNotFoundException();
					}

					this.activity.startActivity(intent);
				}
				catch (PackageManager.NameNotFoundException e) {
					this.activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
				}
				catch (Exception e) {
					e.printStackTrace();
					this.activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
				}
			}
		}

		// Runs for every key, including console and unmatched keys.
		if (this.activity.drawerLayout != null) {
			this.activity.drawerLayout.closeDrawer(this.activity.drawerPanel);
		}

	}
}
