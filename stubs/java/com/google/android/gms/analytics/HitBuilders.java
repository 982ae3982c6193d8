// Stand-in for the Google Analytics HitBuilders: the collection server cannot be reached here.
// Each build() gives the hit's fields as a plain map, which Tracker.send only logs.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    static class Hit {
        final Map<String, String> fields = new LinkedHashMap<>();

        Hit(String type) {
            fields.put("hitType", type);
        }

        /**
         * The map is keyed by plain names such as hitType and category, unlike the library, whose
         * builders use its own parameter keys such as &t.
         */
        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends Hit {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends Hit {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }
    }

    public static class ExceptionBuilder extends Hit {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            fields.put("fatal", String.valueOf(fatal));
            return this;
        }

        public ExceptionBuilder setDescription(String description) {
            fields.put("description", description);
            return this;
        }
    }
}
