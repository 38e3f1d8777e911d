/*
 * Delivers one add-on data reply to the page by loading a javascript: URL that calls
 * postAddonDataCallback with transactionId, status, dataType and the payload as a quoted string.
 * Text payloads are decoded as UTF-8 with their last character removed; other types map each byte
 * to one character. Every payload is escaped so that it cannot end the single-quoted argument.
 */
package com.fennolor.apps.sbxconsole;

import com.fennolor.speakeraddons.DataFormat;

class PostAddonDataRunnable implements Runnable {
    final int dataType;
    final byte[] data;
    final int transactionId;
    final int status;
    final AddOnsCallback owner;

    PostAddonDataRunnable(AddOnsCallback addonscallback, int i, byte[] abyte0, int j, int k) {
        owner = addonscallback;
        dataType = i;
        data = abyte0;
        transactionId = j;
        status = k;
    }

    public void run() {
        try {
            // Any dataType other than TEXT's code takes the binary path, and null data gives an
            // empty string.
            if(dataType != DataFormat.TEXT.getCode()) {
                // Binary data goes back as one Latin-1 character per byte, as JsBridge takes it.
                String binary = data != null ? escapeJsString(new String(data, "ISO-8859-1")) : "";
                String url = String.format("javascript:postAddonDataCallback(%d, %d, %d, \'%s\')", transactionId, status, dataType, binary);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] transactionId " + transactionId);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] statusCode " + status);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] dataType " + dataType);

                if(owner.activity.webView != null) {
                    owner.activity.webView.loadUrl(url);
                }
            } else {
                String text = "";
                if(data != null) {
                    // If decoding throws, text stays empty; if only removeLastChar throws, text
                    // keeps the full decoded string.
                    try {
                        text = new String(data, "UTF-8");
                        text = Utils.removeLastChar(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                String url = String.format("javascript:postAddonDataCallback(%d, %d, %d, \'%s\')", transactionId, status, dataType, escapeJsString(text));
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] transactionId " + transactionId);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] statusCode " + status);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] dataType " + dataType);
                SbxLog.logDebug("SbxConsole.AddOnsDetailsActivity", "[onUpdateAddonsPostData] data " + text);

                // When webView is null, the reply is dropped without notice.
                if(owner.activity.webView != null) {
                    owner.activity.webView.loadUrl(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII letters, digits and the space pass through; every other char becomes a
            // backslash, a u and four hex digits. OR-ing with 0x10000 forces five hex digits, and
            // substring(1) drops the leading 1, leaving four zero-padded digits: a quote, 0x27,
            // becomes 10027 and then 0027.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }

}
