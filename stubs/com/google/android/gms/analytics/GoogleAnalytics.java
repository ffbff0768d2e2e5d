package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics, whose
 * play-services-analytics-impl is not served): trackers take hits and send them nowhere.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    /** configResId is the tracker's XML configuration, which a tracker sending nowhere doesn't read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
