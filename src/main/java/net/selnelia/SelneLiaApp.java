/*
 * Runs once per process start. It sets up an analytics tracker, logs the screen size and density,
 * and keeps three values in the "app_prefs" shared preferences. The first-seen timestamp is
 * written once and then only read. The version code is compared with the one stored through Prefs.
 * When it has risen, the stored code is updated and the running version name is appended to a
 * version-history string. getTracker hands out the tracker built in onCreate.
 */
package net.selnelia;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;

public class SelneLiaApp extends Application {

	private static final String LOG_TAG = "SelneLiaApp";
	public static final String PREFS_NAME = "app_prefs";
	private Tracker appTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Dry run off means hits are really sent, and opt-out off leaves collection enabled for
        // the whole app.
        analytics.setDryRun(false);
        analytics.setAppOptOut(false);

        appTracker = analytics.newTracker(R.xml.app_tracker);
        appTracker.enableAdvertisingIdCollection(true);
        logDeviceInfo();
		
		// Only the very first launch finds no value; every later launch keeps the original
		// timestamp.
		if (getFirstSeenDate() == null) {
			setFirstSeenDate();
		}
		Log.d(LOG_TAG, "First seen date: " + getFirstSeenDate());
		
		// getVersionCode yields -1 if package info is unavailable. For example, a stored 10 and a
		// current 12 logs the upgrade, stores 12 and appends to the history; an equal or lower
		// code does nothing.
		int currentVersion = getVersionCode();
		Integer lastVersion = Prefs.getInt(this, Prefs.APP_VERSION_CODE); 
		if (currentVersion > lastVersion) {
			Log.d(LOG_TAG, "App was upgraded from version " + lastVersion + " to version " + currentVersion);
			Prefs.put(this, Prefs.APP_VERSION_CODE, currentVersion);
			onUpgrade();
		}
		
		/** 
		 * Make Android believe there is no hardware menu key, so that the action overflow
		 * is always shown.
		 */
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// The field is static, so the config instance passed to setBoolean is ignored. If the
			// field does not exist, getDeclaredField throws and the catch below swallows it.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e) {
			// Ignore errors here
		}
	}

    /**
     * Returns null if called before onCreate has run, because the tracker is only assigned there.
     */
    synchronized Tracker getTracker() {
		return appTracker;
	}

    /**
     * Any failure is logged at debug level rather than allowed to abort onCreate.
     */
    private void logDeviceInfo() {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Log.d(LOG_TAG, "Device width = " + metrics.widthPixels + ", height = " + metrics.heightPixels);
            Log.d(LOG_TAG, "Device density = " + Util.getDensityName(getApplicationContext()));
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error logging device info", e);
        }
    }

	private void onUpgrade() {
		setVersionHistory();
	}
	
	String getFirstSeenDate() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString(Prefs.FIRST_SEEN_DATE, null);
	}
	
	String getVersionHistory() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString(Prefs.VERSION_HISTORY, null);
	}
	
	private void setFirstSeenDate() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Prefs.FIRST_SEEN_DATE, Util.nowAsISO());
        editor.commit();
	}
	
	/**
	 * Returns null when the package lookup fails.
	 */
	private String getRunningVersion() {
		String versionName = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	private int getVersionCode() {
		int versionCode = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * History grows by one step per upgrade. With no prior history and version "1.0", it becomes
	 * "1.0"; a later upgrade to "1.2" makes it "1.0 -> 1.2".
	 */
	private void setVersionHistory() {
		String runningVersion = getRunningVersion();
		String history = getVersionHistory();
		if (history == null) {
			history = runningVersion;
		}
		else {
			history = history.concat(" -> ").concat(runningVersion);
		}
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Prefs.VERSION_HISTORY, history);
        editor.commit();
	}
}
