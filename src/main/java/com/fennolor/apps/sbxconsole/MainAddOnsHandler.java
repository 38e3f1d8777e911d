/*
 * Handler on which the add-ons fragment's UI work runs in sequence: codes 3 to 8 forward to the
 * owner's query, update and intent methods, code 1 shows or hides the no-SD-card notice, and code
 * 2 refreshes the free-space text. Every branch touches the owner's views, so messages must be
 * handled on the UI thread, and unknown codes are ignored.
 */
package com.fennolor.apps.sbxconsole;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

class MainAddOnsHandler extends Handler {
    final MainFragment owner;

    /**
     * The no-argument Handler constructor binds to the creating thread's looper, so this must be
     * built on the UI thread for the view updates below to be legal.
     */
    MainAddOnsHandler(MainFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_QUERY_APPLIST]");
                owner.queryAppList();
                break;

            case 4:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_UPDATE_APPLIST]");
                owner.updateAppList();
                break;

            case 5:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_QUERY_FILELIST]");
                owner.queryFileList();
                break;

            case 6:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_UPDATE_FILELIST]");
                owner.updateFileList();
                break;

            case 7:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_HANDLE_FILE_INTENT]");
                owner.handleFileIntent();
                break;

            case 8:
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_REFRESH]");
                // Refresh updates both lists without querying them again.
                owner.updateAppList();
                owner.updateFileList();
                break;

            // When the feature is disabled or the SD card is initializing, this picks a notice,
            // fades the frame in and breaks; otherwise control reaches the code after this block,
            // which ends any fade and hides the frame.
            case 1: {
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_SHOW_NOSDCARD_VIEW]");
                if (!owner.featureEnabled || owner.sdcardInitializing) {
                    // The notice shows only when connectionState equals 2 and the Bluetooth
                    // manager reports an Sbx connection; otherwise the frame is hidden even in the
                    // disabled state.
                    if ((ConsoleState.connectionState == 2) && (SbxBluetoothManager.isConnectedToSbx())) {
                        if (owner.noSdcardText != null && owner.noSdcardText2 != null) {
                            // First match wins: a simulated connection, a device name the manager
                            // rejects, initialization in progress, and finally the no-SD-card
                            // message, the only one that shows the second line.
                            if (SbxBluetoothManager.isSimulated()) {
                                owner.noSdcardText.setText("Your phone is not compatible to run Add-Ons");
                                owner.noSdcardText2.setVisibility(View.GONE);
                            } else if (!SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                                owner.noSdcardText.setText("Your speaker does not support Add-Ons");
                                owner.noSdcardText2.setVisibility(View.GONE);
                            } else if (owner.sdcardInitializing) {
                                owner.noSdcardText.setText(R.string.please_wait);
                                owner.noSdcardText2.setVisibility(View.GONE);
                            } else {
                                owner.noSdcardText.setText(R.string.no_sdcard);
                                owner.noSdcardText2.setVisibility(View.VISIBLE);
                            }
                        }

                        // A fade starts only if the frame is not already visible, so repeated
                        // messages do not restart it.
                        if (owner.noSdcardFrame != null &&
                                owner.noSdcardFrame.getVisibility() != View.VISIBLE) {
                            // Any fade still running is ended first; below ICE_CREAM_SANDWICH
                            // isStarted() is unavailable, so isRunning() is checked.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                if (owner.fadeAnimator != null && owner.fadeAnimator.isStarted()) {
                                    owner.fadeAnimator.end();
                                }
                            } else {
                                if (owner.fadeAnimator != null && owner.fadeAnimator.isRunning()) {
                                    owner.fadeAnimator.end();
                                }
                            }

                            // A new animator is inflated each time and aimed at the frame;
                            // FadeInAnimatorListener keeps the frame visible and clears
                            // fadeAnimator when it ends.
                            owner.fadeAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(owner.getHostContext(), R.animator.fade_in);
                            owner.fadeAnimator.setStartDelay(0);
                            owner.fadeAnimator.setTarget(owner.noSdcardFrame);
                            owner.fadeAnimator.addListener(new FadeInAnimatorListener(this));
                            owner.fadeAnimator.start();
                        }
                    } else {
                        if (owner.noSdcardFrame != null) {
                            owner.noSdcardFrame.setVisibility(View.GONE);
                        }
                    }

                    // The free-space text is hidden on this path whatever the connection state.
                    if (owner.installedSpaceText != null) {
                        owner.installedSpaceText.setVisibility(View.INVISIBLE);
                    }

                    break;
                }

                // Reached only with the feature enabled and the SD card ready.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (owner.fadeAnimator != null && owner.fadeAnimator.isStarted()) {
                        owner.fadeAnimator.end();
                    }
                } else {
                    if (owner.fadeAnimator != null && owner.fadeAnimator.isRunning()) {
                        owner.fadeAnimator.end();
                    }
                }

                if (owner.noSdcardFrame != null) {
                    owner.noSdcardFrame.setVisibility(View.GONE);
                }
            }
            break;


            case 2: {
                SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_UPDATE_MEM_INFO]");
                if (owner.installedSpaceText != null) {
                    String available;
                    float total = ConsoleState.memoryTotal;
                    float used = ConsoleState.memoryUsed;

                    SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_UPDATE_MEM_INFO] total " + total);
                    SbxLog.logDebug("SbxConsole.MainAddOnsFragment", "[MSG_UPDATE_MEM_INFO] used " + used);

                    // The text shows only with the feature enabled, a positive total and a
                    // non-negative used amount; otherwise it is blanked and hidden.
                    if (!(owner.featureEnabled && total > 0.0f && used >= 0.0f)) {
                        owner.installedSpaceText.setText("");
                        owner.installedSpaceText.setVisibility(View.INVISIBLE);
                    } else {
                        // Example: total 512 and used 128 pass 384 to formatMemorySize, whose
                        // result fills the mem_available string.
                        available = AddOnsManager.formatMemorySize(total - used);
                        owner.installedSpaceText.setText(owner.getHostContext().getResources()
                                .getString(R.string.mem_available, available));
                        owner.installedSpaceText.setVisibility(View.VISIBLE);
                    }

                }
            }
            break;

            default:
                break;
        }
    }
}
