/*
 * Stand-in for Google Analytics (play-services-analytics), which no reachable registry serves.
 * Only the members the app calls; hits are maps of the Measurement Protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in: builders of event and timing hits. */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new LinkedHashMap<>();

        public EventBuilder(String category, String action) {
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> hit = new LinkedHashMap<>();

        public TimingBuilder(String category, String variable, long value) {
            hit.put("&t", "timing");
            hit.put("&utc", category);
            hit.put("&utv", variable);
            hit.put("&utt", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            hit.put("&utl", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(hit);
        }
    }
}
