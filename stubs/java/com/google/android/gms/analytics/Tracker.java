/*
 * Stand-in for the analytics library's tracker (package com.google.android.gms.analytics): a hit
 * gets the tracker's own fields added and is recorded in its GoogleAnalytics instance, never sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String appName;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (appName != null) {
            hit.put("&an", appName);
        }
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        analytics.hits.add(hit);
    }
}
