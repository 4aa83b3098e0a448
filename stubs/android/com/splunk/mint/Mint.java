/*
 * Stand-in for Splunk Mint (crash and event reporting), which is not served on any reachable
 * registry. It writes what it is given to the log under the tag "Mint" and reports nothing.
 */
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    private static final String LOG_TAG = "Mint";

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "session started for " + context.getPackageName());
    }

    public static void addExtraData(String key, String value) {
        Log.d(LOG_TAG, "extra data " + key + "=" + value);
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d(LOG_TAG, "breadcrumb " + breadcrumb);
    }

    public static void logEvent(String event) {
        Log.i(LOG_TAG, "event " + event);
    }
}
