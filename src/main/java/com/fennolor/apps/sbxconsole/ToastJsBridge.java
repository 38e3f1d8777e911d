/*
 * Object exposed to a WebView's JavaScript; its annotated showToast method shows the given text as
 * a short toast on the activity's activeActivity context.
 */
package com.fennolor.apps.sbxconsole;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

class ToastJsBridge {
    final SpeakerSettingsActivity activity;

    ToastJsBridge(SpeakerSettingsActivity owner) {
        this.activity = owner;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(activity.activeActivity, toast, Toast.LENGTH_SHORT).show();
    }
}
