/*
 * Stand-in for the Google Analytics tracker: a hit is written to the log under the tag "Analytics"
 * (nothing is sent), unless the app opted out.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String LOG_TAG = "Analytics";

    private final GoogleAnalytics analytics;
    private final String name;
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String name) {
        this.analytics = analytics;
        this.name = name;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> hit) {
        if (!analytics.isAppOptOut()) {
            Log.i(LOG_TAG, (analytics.isDryRun() ? "dry run " : "") + name + " hit " + hit
                    + (advertisingIdCollection ? " with advertising id" : ""));
        }
    }
}
