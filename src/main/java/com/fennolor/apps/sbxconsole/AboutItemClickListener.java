/*
 * Routes taps on drawer menu entries by looking up the entry's name at the tapped position through
 * the owning activity's drawer adapter and comparing it with fixed keys. The console, speaker
 * settings and walkthrough entries start in-app screens with CLEAR_TOP and a fade transition. The
 * Bluetooth entry opens the system Bluetooth settings. The two companion-app entries launch the
 * installed package, or open its market page through the activity when it cannot be launched. Only
 * the console, Bluetooth and speaker settings entries finish the current activity. After every
 * branch, including an unmatched name or the "about" entry, the drawer is closed if a drawer
 * layout exists.
 */
package com.fennolor.apps.sbxconsole;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

// Click handler main menu list items
class AboutItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * Owning activity; its drawerAdapter, activeContext, drawerLayout and drawerFrame fields are
	 * read on every tap.
	 */
	final AboutActivity activity;

	AboutItemClickListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Console
		if ((this.activity.drawerAdapter != null) && (this.activity.drawerAdapter.getItemName(position).equals("console"))) {
			// Launch failures are only printed, so the finish() below the try still runs and this
			// screen closes even when no new screen opened.
			try {
				Intent intent = new Intent(this.activity.activeContext, ConsoleActivity.class);
				// With CLEAR_TOP, an existing ConsoleActivity in the task is brought forward and
				// the activities above it are cleared, instead of a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.activity.startActivity(intent);

				// Called right after startActivity so that the fade replaces the default animation
				// for this particular switch.
				this.activity.overridePendingTransition(R.anim.activity_fadein,
						R.anim.activity_fadeout);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.activity.finish();
		}
		// Bluetooth Settings
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("bluetooth_settings"))) {
			try {
				// Implicit intent carrying only an action, so the system resolves which settings
				// screen opens; no custom transition is applied here.
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

				this.activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.activity.finish();
		}
		// Settings
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("speaker_settings"))) {
			try {
				Intent intent =
						new Intent(this.activity.activeContext, SpeakerSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				this.activity.startActivity(intent);
				this.activity.overridePendingTransition(R.anim.activity_fadein,
						R.anim.activity_fadeout);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.activity.finish();
		}
		// Walkthrough
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("walkthrough"))) {
			try {
				Intent intent = new Intent(this.activity.activeContext, WalkthroughActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Unlike the other in-app entries, this one does not call finish(), so the current
				// screen stays in the back stack under the walkthrough.
				intent.putExtra("mode", 2);
				this.activity.startActivity(intent);
				this.activity.overridePendingTransition(R.anim.activity_fadein,
						R.anim.activity_fadeout);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// About
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("about"))) {
		}
		// SBX Remote app
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("a_sbxremote"))) {
			try {
				PackageManager pm = this.activity.getPackageManager();
				// Returns null when the package is not installed or has no launchable activity;
				// the null is turned into NameNotFoundException so both cases share the
				// market-page fallback.
				Intent intent = pm.getLaunchIntentForPackage("com.fennolor.apps.sbxremote");

				if (intent != null)
					this.activity.startActivity(intent);
				else
					throw new PackageManager.NameNotFoundException();
			} catch (PackageManager.NameNotFoundException e) {
				this.activity.openMarketPage("com.fennolor.apps.sbxremote");
			} catch (Exception e) {
				e.printStackTrace();
				// Any other launch failure is also sent to the market page, after printing the
				// exception.
				this.activity.openMarketPage("com.fennolor.apps.sbxremote");
			}
		}
		// SBX MEGAPHONE app
		else if ((this.activity.drawerAdapter != null)
				&& (this.activity.drawerAdapter.getItemName(position).equals("a_sbxmegaphone"))) {
			try {
				PackageManager pm = this.activity.getPackageManager();
				Intent intent =
						pm.getLaunchIntentForPackage("com.fennolor.apps.sbxmegaphone");

				if (intent != null)
					this.activity.startActivity(intent);
				else
					throw new PackageManager.NameNotFoundException();
			} catch (PackageManager.NameNotFoundException e) {
				this.activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
			} catch (Exception e) {
				e.printStackTrace();
				this.activity.openMarketPage("com.fennolor.apps.sbxmegaphone");
			}
		}

		// Hide main menu drawer if present
		if (this.activity.drawerLayout != null)
			this.activity.drawerLayout.closeDrawer(this.activity.drawerFrame);
	}
}
