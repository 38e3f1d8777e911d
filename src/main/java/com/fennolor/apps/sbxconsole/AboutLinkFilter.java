/*
 * Linkify transform filter that holds an AboutActivity and rewrites every matched URL to an empty
 * string.
 */
package com.fennolor.apps.sbxconsole;

import android.text.util.Linkify;

import java.util.regex.Matcher;

class AboutLinkFilter implements Linkify.TransformFilter {

    final private AboutActivity activity;

    AboutLinkFilter(AboutActivity activity) {
        this.activity = activity;
    }

    public String transformUrl(Matcher match, String url) {

        return "";
    }
}
