/*
 * Keeps one lazily created analytics Tracker per Target in a single process-wide instance. Callers
 * run initialize once, then getInstance().getTracker(target). The static methods and getTracker
 * are synchronized, so concurrent first requests share one map and one tracker per target.
 */
package pl.belvafen.smartptg;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of analytics trackers. initialize must run exactly once, before any
 * getInstance call.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();
    private final Context context;


    private AnalyticsTrackers(Context context) {
        // Holds the application context rather than the caller's, so this long-lived singleton
        // does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public synchronized Tracker getTracker(Target target) {
        // The first request for a target builds its tracker from the app_tracker XML config and
        // caches it. Later requests return the cached one. An enum value without a case reaches
        // the default branch and throws.
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
                    trackers.put(target, tracker);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }
        return trackers.get(target);
    }
}
