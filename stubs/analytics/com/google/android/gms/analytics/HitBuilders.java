package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: an event hit is a map of its fields.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mFields = new HashMap<>();

        public EventBuilder() {
            mFields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mFields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mFields.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }
}
