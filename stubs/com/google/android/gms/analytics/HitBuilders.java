package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Analytics stand-in (see GoogleAnalytics): builds an event hit as the map of
 * its parameters that Tracker.send takes.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
