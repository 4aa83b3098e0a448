/*
 * Wraps one private SharedPreferences file, app_prefs, behind static typed put and get helpers
 * keyed by the constants below. Every call looks the file up again from the given Context, so this
 * class keeps no state of its own. Each put commits synchronously before returning. Each getter
 * falls back to a fixed default when the key is absent: null, 0 or false. isEmpty is the way to
 * tell a stored zero or false apart from a missing key.
 */
package net.selnelia;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

	private static final String PREFS_NAME = "app_prefs";

	public static final String NUM_LAUNCHES = "numLaunches";
	public static final String VERSION_HISTORY = "versionHistory";

	public static final String RATE_COMPLETED = "rateCompleted";
	public static final String RATE_REJECTED = "rateRejected";

	public static final String APP_VERSION_CODE = "appVersion";
	public static final String FIRST_SEEN_DATE = "firstSeen";

	public static final String MAIN_TUTORIAL_SHOWN = "mainTutorialShown";
	public static final String SORT_TIP_SHOWN = "sortTipShown";
	public static final String NOTE_TUTORIAL_SHOWN = "noteTutorialShown";

	public static final String LAST_ARTICLE_UPLOAD = "last_article_upload";

	public static final String USER_ID = "userId";

	/**
	 * Writes a single key with commit, which blocks until the value is on disk; the returned
	 * success flag is ignored.
	 */
	public static void put(Context ctx, String prefKey, String prefValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefKey, prefValue);
		editor.commit();
	}

	public static void put(Context ctx, String prefKey, int prefValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefKey, prefValue);
		editor.commit();
	}

	public static void put(Context ctx, String prefKey, long prefValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefKey, prefValue);
		editor.commit();
	}

	public static void put(Context ctx, String prefKey, boolean prefValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefKey, prefValue);
		editor.commit();
	}

	public static String getString(Context ctx, String prefKey) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(prefKey, null);
	}

	/**
	 * Returns 0 for a missing key, so a caller reading USER_ID before it was stored gets 0; a key
	 * written with a different type makes SharedPreferences throw ClassCastException.
	 */
	public static Long getLong(Context ctx, String prefKey) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(prefKey, 0);
	}

	public static boolean getBoolean(Context ctx, String prefKey) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(prefKey, false);
	}

	public static Integer getInt(Context ctx, String prefKey) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(prefKey, 0);
	}

	/**
	 * True only when the key is absent, unlike the getters, which hide absence behind their
	 * defaults.
	 */
	public static Boolean isEmpty(Context ctx, String prefKey) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return !sharedPreferences.contains(prefKey);
	}
}
