/*
 * Handles message codes sent to the about screen by reading and writing fields of the owning
 * AboutActivity. Code 2 fills in the version, the build stamp, the privacy-policy link and the
 * connected-speaker panel. Codes 1, 3 and 4 refresh state, indicators or button profiles, and
 * codes 5 and 6 show or hide the title-bar progress spinner. Each activity view is null-checked,
 * so a message that arrives before a view is assigned just skips that update.
 */
package com.fennolor.apps.sbxconsole;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.fennolor.util.AppBuildInfo;
import com.fennolor.util.BuildFlags;
import com.fennolor.util.DateUtils;

class AboutHandler extends Handler {

	final AboutActivity activity;

	AboutHandler(AboutActivity paramAboutActivity) {

		activity = paramAboutActivity;
	}

	@Override
	public void handleMessage(Message msg) {

		// Codes are plain integers with no default branch, so any other code is ignored.
		switch (msg.what) {

			case 2:

				SbxLog.logDebug("SbxConsole.AboutActivity", "[MSG_SHOW_VERSION]");

				// The build line sits inside this check, so buildText is left untouched whenever
				// versionText is null.
				if (activity.versionText != null) {

					try {

						// Display the version name only
						PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

						if (info != null) {

							String str = activity.getResources().getString(R.string.version_number,
									info.versionName);

							activity.versionText.setText(str);

							if (activity.buildText != null) {

								// The build stamp appears only when nativeSupport is false; the
								// time is formatted as two-digit year, month and day, a dash, then
								// hour, minute and second.
								if (!BuildFlags.nativeSupport) {

									str = DateUtils.format(AppBuildInfo.getBuildTime(activity.activeContext),
											"yyMMdd-HHmmss");

									str = activity.getResources().getString(R.string.build_str, str);

									activity.buildText.setText(str);

									activity.buildText.setVisibility(View.VISIBLE);

								} else {

									activity.buildText.setVisibility(View.GONE);
								}
							}

						}

					} catch (PackageManager.NameNotFoundException err) {

						// Failures are only printed: the version text keeps its previous value and
						// handling continues with the privacy link and speaker panel.
						err.printStackTrace();

					} catch (Exception err) {

						err.printStackTrace();

					}
				}

				TextView privacyPolicyText = (TextView) activity.findViewById(R.id.about_description2);
				if (privacyPolicyText != null) {
					String str = activity.getResources().getString(R.string.privacy_policy);
					privacyPolicyText.setText(str);
					activity.linkifyText(privacyPolicyText, str, "http://www.speaker-vendor.example/home/privacy");
				}

				// The speaker panel needs both the stored connection state 2 and a live connection
				// report; if either is missing, the panel is hidden.
				if ((ConsoleState.connectionState == 2) && (SbxBluetoothManager.isConnectedToSbx())) {

					try {

						String internalTitle = ConsoleState.deviceName;
						if ((internalTitle == null) || (internalTitle.isEmpty())) {
							internalTitle = activity.getResources().getString(R.string.connected_speaker);
						}

						String description = SbxBluetoothManager.firmwareVersionString;
						// With no single firmware string, one is built from the list, each
						// non-null entry on its own line indented three spaces. For example, ["A",
						// null, "B"] gives "\n   A\n   B". A null list leaves it empty.
						if ((description == null) || (description.isEmpty())) {
							description = "";
							if (SbxBluetoothManager.firmwareVersions != null) {
								for (String item : SbxBluetoothManager.firmwareVersions) {
									if (item != null) {
										description += "\n   " + item;
									}
								}
							}
						}

						if (activity.speakerTitleText != null) {
							activity.speakerTitleText.setText(internalTitle);
						}

						if (activity.speakerDescriptionText != null) {
							activity.speakerDescriptionText.setText(description);
						}

						if (activity.speakerAboutView != null) {
							activity.speakerAboutView.setVisibility(View.VISIBLE);
						}

					} catch (Exception err) {
						// An exception here leaves the panel's visibility unchanged.
						err.printStackTrace();
					}

				}
				else {
					if (activity.speakerAboutView != null) {
						activity.speakerAboutView.setVisibility(View.GONE);
					}
				}

				break;

			case 1:
				SbxLog.logDebug("SbxConsole.AboutActivity", "[MSG_REFRESH_DEVICE]");
				activity.refreshState(false);
				break;

			case 3:
				SbxLog.logDebug("SbxConsole.AboutActivity", "[MSG_UPDATE_INDICATOR]");
				activity.updateIndicators();
				break;

			case 4:
				SbxLog.logDebug("SbxConsole.AboutActivity", "[MSG_SYNC_BUTTON_PROFILE]");
				// Profiles are synced before the indicators are redrawn, so the indicators show
				// the synced result.
				DeviceManager.syncButtonProfiles(activity.activeContext);
				activity.updateIndicators();
				break;

			case 5:
				activity.setProgressBarIndeterminateVisibility(true);
				break;

			case 6:
				activity.setProgressBarIndeterminateVisibility(false);
				break;

		}

	}
}
