/*
 * Exposes methods to the add-on page's JavaScript: two send a request string to the connected
 * device as binary or text add-on data, and one shows a toast. Both send methods return a status
 * instead of throwing: 0 sent, 1 bad transaction id, 2 null or unencodable request, 3 over 256
 * bytes, -1 not connected or send failed.
 */
package com.fennolor.apps.sbxconsole;

import android.webkit.JavascriptInterface;
import android.widget.Toast;
import com.fennolor.speakeraddons.DataFormat;

class JsBridge
{
    final AddOnsDetailsActivity activity;

    JsBridge(AddOnsDetailsActivity addonsdetailsactivity)
    {
        activity = addonsdetailsactivity;
    }

    /**
     * Binary variant: Utils.getLatin1Bytes turns the string's characters into bytes, which are
     * sent tagged DataFormat.BINARY under the activity's addonId.
     */
    @JavascriptInterface
    public int postAddonDataBinary(int transactionId, String request) {
        int status;
        SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", (new StringBuilder()).append("[postAddonData] ").append(transactionId).toString());
        // Valid ids run from 0 to 32768 inclusive; for example, 32768 passes, while 32769 or -1
        // returns 1 without sending.
        if (transactionId < 0 || transactionId > 32768) {
            status = 1;
        } else {
            // Status 2 stays if request is null or encoding throws, because bytes then remains
            // null.
            status = 2;

            if (request != null) {
                byte[] bytes = null;
                try {
                    bytes = Utils.getLatin1Bytes(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bytes != null) {
                    // Requests over 256 bytes are refused with 3 before any connection check.
                    if (bytes.length > 256) {
                        status = 3;
                    } else {
                        try {
                            // Sending requires connectionState 2, a live link from
                            // isConnectedToSbx and a deviceName accepted by isSbxName; failing any
                            // of these, or an exception from postDataMessage, returns -1.
                            if (bytes != null && ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                                SbxBluetoothManager.postDataMessage(activity.addonId, transactionId, DataFormat.BINARY.getCode(), bytes);
                                status = 0;
                            } else {
                                status = -1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = -1;
                        }
                    }
                }
            }
        }
        return status;
    }

    @JavascriptInterface
    public int postAddonDataString(int transactionId, String request) {
        int status;
        SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", (new StringBuilder()).append("[postAddonData] ").append(transactionId).toString());
        if (transactionId < 0 || transactionId > 32768) {
            status = 1;
        } else {
            status = 2;

            if (request != null) {
                byte[] bytes = null;
                try {
                    // Text variant: the string returned by appendNullTerminator is UTF-8 encoded
                    // and sent as DataFormat.TEXT; the 256 limit counts these bytes, so 200
                    // two-byte characters (400 bytes) return 3.
                    bytes = Utils.appendNullTerminator(request).getBytes("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (bytes != null) {
                    if (bytes.length > 256) {
                        status = 3;
                    } else {
                        try {
                            if (bytes != null && ConsoleState.connectionState == 2 && SbxBluetoothManager.isConnectedToSbx() && SbxBluetoothManager.isSbxName(ConsoleState.deviceName)) {
                                SbxBluetoothManager.postDataMessage(activity.addonId, transactionId, DataFormat.TEXT.getCode(), bytes);
                                status = 0;
                            } else {
                                status = -1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            status = -1;
                        }
                    }
                }
            }
        }
        return status;
    }

    @JavascriptInterface
    public void showToast(String message) {
        Toast.makeText(activity.activeContext, message, Toast.LENGTH_SHORT).show();
    }
}
