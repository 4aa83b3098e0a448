/*
 * Opens the app database through one shared instance, building or migrating its schema through
 * DBUtil and turning on foreign-key enforcement whenever a writable connection opens. Callers
 * either call maybeCreateOrUpdate to force creation or upgrade early, or call getDatabase, which
 * reuses the cached connection and reopens it once it has closed. A registered DBListener learns
 * of first creation on the main thread, and an upgrade ends by handing the new version to
 * UpgradePostAction.
 */
package net.selnelia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Comparator;

/**
 * Singleton helper that creates, upgrades and opens the app database.
 */
public class MainDBHelper extends SQLiteOpenHelper
{
	private static final String LOG_TAG = "MainDBHelper";

	/**
	 * Raising this number makes the next open run onUpgrade with the stored version as oldVersion
	 * and this value as newVersion.
	 */
	static final int DB_VERSION = 11;

	private static final String DB_NAME = "selnelia_db";

	private static MainDBHelper INSTANCE;

	private Context mContext;

	private DBUtil dbUtil;

	/**
	 * Set by every open, create and upgrade callback, so getDatabase can reuse whichever
	 * connection the framework last handed over.
	 */
	private SQLiteDatabase database;

	public static interface DBListener
	{
		void onCreated(SQLiteDatabase database);
	}

	private DBListener listener;

	private MainDBHelper(final Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
		dbUtil = new DBUtil(mContext);
	}

	public static MainDBHelper getInstance(final Context context)
	{
		if (INSTANCE == null)
			INSTANCE = new MainDBHelper(context);

		return INSTANCE;
	}

	public void setListener(DBListener dbListener)
	{
		this.listener = dbListener;
	}

	public void maybeCreateOrUpdate()
	{
		// Opening for writing makes SQLiteOpenHelper run onCreate or onUpgrade now, instead of on
		// the first real query.
		getWritableDatabase();
	}

	@Override
	public void onConfigure(SQLiteDatabase db)
	{

	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		database = db;

		if (!db.isReadOnly())
		{
			// Enable foreign key constraints
			Log.d(LOG_TAG, "Enabling Foreign keys");
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		database = db;

		Log.d(LOG_TAG, "Creating db");

		dbUtil.doCreate(db);

		// The callback is posted to the main looper, so it runs on the UI thread after onCreate
		// has returned; a listener set later is not told about this creation.
		if (listener != null)
		{
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onCreated(db);
				}
			});
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		database = db;

		Log.i(LOG_TAG, "Upgrade db from version " + oldVersion + " to " + newVersion);

		dbUtil.doUpgrade(db, oldVersion, newVersion);

		// Runs after the schema migration, with the target version.
		UpgradePostAction upgradePostAction = UpgradePostAction.getInstance(mContext);
		upgradePostAction.maybePerformPostAction(newVersion);
	}

	SQLiteDatabase getDatabase()
	{
		// Reopens writable when nothing is cached yet or the cached connection was closed.
		if (database == null || !database.isOpen())
			database = getWritableDatabase();
		return database;
	}

	public static class FileNameComparator implements Comparator<String>
	{
		@Override
		public int compare(String s1, String s2)
		{
			// Each name must contain a hyphen, and only the text between the first and second
			// hyphen is compared as a string: "a-002-x" sorts before "b-010", but "x-10" sorts
			// before "x-9".
			String[] prefixes1 = s1.split("-");
			String[] prefixes2 = s2.split("-");
			String pre1 = prefixes1[1];
			String pre2 = prefixes2[1];
			return pre1.compareTo(pre2);
		}
	}
}
