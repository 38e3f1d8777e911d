/*
 * Stand-in for the analytics library's entry point (package com.google.android.gms.analytics),
 * which is not to be had here. Nothing is sent anywhere: every tracker records its hits in this
 * instance's list, and dispatchLocalHits only marks the recorded hits as handed on.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    /** Every hit sent through this instance's trackers, oldest first. */
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** How many of the hits dispatchLocalHits has handed on. */
    public volatile int dispatchedCount = 0;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    /**
     * Builds a tracker from an XML configuration resource; its ga_trackingId string is the tracking
     * id.
     */
    public Tracker newTracker(int configResId) {
        // Only ga_trackingId is read here; other tracker settings the library takes from such a
        // resource, like ga_sampleFrequency or ga_autoActivityTracking, are ignored, and a
        // resource without it gives a tracker with a null id.
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return newTracker(trackingId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void dispatchLocalHits() {
        dispatchedCount = hits.size();
    }
}
