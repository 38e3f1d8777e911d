/*
 * Keeps navigation inside the add-on WebView: each requested URL is loaded into the same view, and
 * returning true tells WebView not to handle it again.
 */
package com.fennolor.apps.sbxconsole;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class OverrideUrlWebViewClient extends WebViewClient
{
    final AddOnsDetailsActivity activity;

    OverrideUrlWebViewClient(AddOnsDetailsActivity addonsactivity)
    {
        super();
        activity = addonsactivity;
    }

    public boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        webview.loadUrl(s);
        return true;
    }
}
