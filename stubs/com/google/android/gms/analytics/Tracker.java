// Stand-in for Google Analytics' Tracker: each hit gets the tracker's fields and is kept by GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        // Fields use plain keys such as "trackingId", unlike the real Tracker's parameter keys
        // such as "&tid".
        fields.put("trackingId", trackingId);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("advertisingId", enabled ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        synchronized (analytics) {
            analytics.hits.add(all);
        }
    }
}
