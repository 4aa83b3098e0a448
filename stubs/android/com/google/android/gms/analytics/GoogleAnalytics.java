/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
 * served on any reachable registry. It hands out trackers that log each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Context context;
    private boolean dryRun;
    private boolean appOptOut;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setAppOptOut(boolean appOptOut) {
        this.appOptOut = appOptOut;
    }

    /**
     * @param configResId the tracker's settings (an XML resource); its name names the tracker
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, context.getResources().getResourceEntryName(configResId));
    }

    boolean isDryRun() {
        return dryRun;
    }

    boolean isAppOptOut() {
        return appOptOut;
    }
}
