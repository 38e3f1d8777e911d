/*
 * WebView client that keeps each link inside the same WebView: it loads the URL itself and returns
 * true, so no other app is asked to handle it.
 */
package com.fennolor.apps.sbxconsole;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class UrlOverrideWebViewClient extends WebViewClient {
    final SpeakerSettingsActivity activity;

    UrlOverrideWebViewClient(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
