package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Part of the Google Analytics stand-in (see GoogleAnalytics): takes hits and sends them nowhere.
 */
public class Tracker {
    Tracker() {
    }

    public void send(Map<String, String> hit) {
    }
}
