/*
 * Builds and migrates the SQLite database from SQL script assets. Each step reads one asset
 * folder: the create folder, or one upgrade folder per target version. Files are picked by name
 * prefix and run in this order: "ddml-" files, then files for the device language, then (upgrades
 * only) "last-" files. Each group runs in its own transaction. Upgrades that span several versions
 * are walked one folder at a time by recursion.
 */
package net.selnelia;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

    private static final String LOG_TAG = "DBUtil";

    private Context mContext;

    /**
     * Locale language code read once at construction, e.g. "sv". It serves as a script prefix and
     * also decides whether article scripts are loaded.
     */
    private String deviceLanguage;

    private static final String FILE_ENCODING = "UTF-8";

    private static final String DB_CREATE_FOLDER = "db-create";
    /**
     * Formatted with a target version number, so version 5 reads its scripts from
     * "db-upgrade-ver-5".
     */
    private static final String DB_UPGRADE_FOLDER = "db-upgrade-ver-%s";

    public DBUtil(Context context) {
        this.mContext = context;
        this.deviceLanguage = mContext.getResources().getConfiguration().locale.getLanguage();
    }

    private String getUpgradeFolder(SQLiteDatabase db, int newVersion) {
        return String.format(DB_UPGRADE_FOLDER, newVersion);
    }

    /**
     * Returns asset paths as "folder/file" for files whose names start with the prefix plus a
     * dash, sorted by MainDBHelper.FileNameComparator. If the folder listing fails, it logs the
     * error and returns an empty list, so callers run nothing.
     */
    private List<String> getSQLFiles(String prefix, String folder) {
        Log.i(LOG_TAG, "Get files in folder " + folder + " using prefix " + prefix);
        
        boolean isDDML = prefix.equalsIgnoreCase("ddml");
        boolean isLast = prefix.equalsIgnoreCase("last");

        // Any prefix other than "ddml" or "last" is treated as a language code, and an unknown
        // code is replaced by the fallback. For example, "pt" becomes "en" and selects the "en-"
        // files.
        if(!isDDML && !isLast && !Language.isSupported(prefix)) {
            String lang = Language.getOrFallback(prefix).name().toLowerCase();
            Log.i(LOG_TAG, "Prefix was changed from " + prefix + " to " + lang);
            prefix = lang;
        }

        String langQualifier = prefix.toLowerCase() + "-";
        List<String> fullPath = new ArrayList<String>();
        try {
            List<String> files = new ArrayList<String>();
            String[] dbScripts = mContext.getAssets().list(folder);
            for (String fileName : dbScripts) {
                if (fileName.startsWith(langQualifier)) {
                    files.add(fileName);
                }
            }
            // Skip article scripts for non-DDML files when the device language is not supported
            if (!Language.isSupported(deviceLanguage) && !isDDML) {
                // Only the DDML prefix is exempt, so "last" files that mention articles are
                // filtered out as well.
                for (Iterator<String> it = files.iterator(); it.hasNext(); ) {
                    if (it.next().contains("article")) {
                        it.remove();
                    }
                }
            }
            Collections.sort(files, new MainDBHelper.FileNameComparator());
            for (String f : files) {
                fullPath.add(folder + "/" + f);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error reading folder " + folder, e);
        }
        return fullPath;
    }

    private List<String> getLastFiles(String folder) {
        return getSQLFiles("last", folder);
    }

    private List<String> getDDMLFiles(String folder) {
        return getSQLFiles("ddml", folder);
    }

    /**
     * Schema scripts run before the language data scripts, each set in its own transaction, so the
     * data inserts find their tables already created.
     */
    void doCreate(SQLiteDatabase db) {
        runScripts(db, getDDMLFiles(DB_CREATE_FOLDER));
        runScripts(db, getSQLFiles(deviceLanguage, DB_CREATE_FOLDER));
    }

    /**
     * Applies one upgrade step per call and recurses until newVersion is reached. Example: going
     * from 3 to 6 with no scripts for 4 but some for 5, it runs folder 5, then the recursive call
     * from 5 to 6 runs folder 6. Every call moves the old version forward by at least one, so the
     * recursion ends.
     */
    void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        int nowUpgradingToVersion = newVersion;
        String upgradeFolder = getUpgradeFolder(db, nowUpgradingToVersion);

        // Find the first intermediate version that has scripts and upgrade to it first
        if(newVersion - oldVersion > 1) {
            for(int i = oldVersion+1; i < newVersion; i++) {
                String f = getUpgradeFolder(db, i);
                // Only DDML and language files count when probing, so a folder that holds only
                // "last" files is passed over.
                if(!getDDMLFiles(f).isEmpty() || !getSQLFiles(deviceLanguage, f).isEmpty()) {
                    upgradeFolder = f;
                    nowUpgradingToVersion = i;
                    break;
                }
            }
        }

        Log.d(LOG_TAG, "Upgrade to version: " + nowUpgradingToVersion);
        runScripts(db, getDDMLFiles(upgradeFolder));
        runScripts(db, getSQLFiles(deviceLanguage, upgradeFolder));
        runScripts(db, getLastFiles(upgradeFolder));
        Log.d(LOG_TAG, "Upgrade to version: " + nowUpgradingToVersion + " completed");

        if(nowUpgradingToVersion < newVersion) {
            doUpgrade(db, nowUpgradingToVersion, newVersion);
        }
    }

    /**
     * Runs the whole list in one transaction. A read failure becomes an unchecked exception, and
     * because setTransactionSuccessful was not reached, endTransaction rolls back the entire list.
     * SQL errors inside a script are caught and logged by executeStatement, so they do not roll
     * anything back.
     */
    private void runScripts(SQLiteDatabase db, List<String> dbScripts) {
        long start = System.currentTimeMillis();
        db.beginTransaction();
        try {
            for (String fileName : dbScripts) {
                Log.d(LOG_TAG, "Running DBscript " + fileName);
                executeStatement(fileName, db);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
            long elapsed = System.currentTimeMillis() - start;
            Log.d(LOG_TAG, "Loaded in: " + elapsed + " ms");
        }
    }

    /**
     * Reads the asset as UTF-8, skips empty lines and gathers the rest until the trimmed text ends
     * with a semicolon, then executes that text as one statement. A failing statement is logged
     * and skipped, and reading carries on with the next one. Text after the last semicolon is
     * never executed.
     */
    private void executeStatement(String fileName, SQLiteDatabase db) throws IOException {
        int numExecuted = 0;
        InputStream inputStream = mContext.getAssets().open(fileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, FILE_ENCODING));
        try {
            if (inputStream != null) {
                String nextLine;
                StringBuffer textBuff = new StringBuffer();
                String sql = null;
                while ((nextLine = reader.readLine()) != null) {
                    if (!Util.isEmpty(nextLine)) {
                        textBuff.append(nextLine).append("\n");
                        try {
                            if (textBuff.toString().trim().endsWith(";")) {
                                sql = textBuff.toString();
                                // The buffer is reset before execSQL, so a failed statement is
                                // dropped instead of being prepended to the next one.
                                textBuff = new StringBuffer();
                                db.execSQL(sql);
                                numExecuted++;
                            }
                        } catch (SQLiteConstraintException ce) {
                            Log.w(LOG_TAG, "Constraint error for sql: " + sql);
                        } catch (SQLiteException e) {
                            Log.w(LOG_TAG, "SQL error for sql: " + sql, e);
                        }
                    }
                }
            }
        } finally {
            Log.d(LOG_TAG, "Executed: " + numExecuted + " statements");
            reader.close();
            inputStream.close();
        }
    }

}
