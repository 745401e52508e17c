package com.lanvoria.lib3.crm;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the analytics instance and the one tracker that every screen sends its
 * hits through.
 */
public class BusinessManagerTrial extends Application {
    private Tracker mTracker;

    public GoogleAnalytics getAnalytics() {
        return GoogleAnalytics.getInstance(this);
    }

    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            mTracker = getAnalytics().newTracker(getPackageName());
        }
        return mTracker;
    }
}
