/*
 * Stand-in for the OneTrack analytics client (an outside analytics service that can't be had here).
 * It sends nothing: each tracked event is kept in memory, so a run or a test can show what was reported.
 */
package com.xiaomi.onetrack;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneTrack {
    public enum Mode { APP }

    /** One tracked event: its name and parameters. */
    public static class TrackedEvent {
        public final String name;
        public final Map<String, Object> params;

        TrackedEvent(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + params;
        }
    }

    /** Every event tracked by any instance, oldest first. */
    public static final List<TrackedEvent> EVENTS = new ArrayList<>();

    private final Configuration configuration;
    private boolean privacyPolicyAccepted;

    private OneTrack(Configuration configuration) {
        this.configuration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public void setCustomPrivacyPolicyAccepted(boolean accepted) {
        privacyPolicyAccepted = accepted;
    }

    public boolean isCustomPrivacyPolicyAccepted() {
        return privacyPolicyAccepted;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void track(String eventName, Map<String, Object> params) {
        synchronized (EVENTS) {
            EVENTS.add(new TrackedEvent(eventName, params == null ? new HashMap<>() : new HashMap<>(params)));
        }
    }
}
