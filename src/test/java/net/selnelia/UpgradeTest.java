/*
 * Writes a database in the older version 10 form, with short note and article ids, then starts
 * MainActivity. It checks that the upgrade to version 11 gives every note, article and link a
 * 36-character id, and that each note keeps its articles, both in the tables and in the note list.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTestBase {

    /** A version 10 database as an older app left it: the same tables, short note and article ids. */
    private static void writeVersion10Database() throws Exception {
        // The file at the database path named selnelia_db is the one the started app is expected
        // to find and upgrade.
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("selnelia_db"), null);
        // The table script must run first, because the other two scripts fill those tables.
        for (String script : Arrays.asList("ddml-1-tables.sql", "ddml-2-default-store.sql", "en-1-categories.sql")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open("db-create/" + script), "UTF-8"));
            StringBuilder sql = new StringBuilder();
            // execSQL runs a single statement, so lines are gathered until one ends in a
            // semicolon, and then the whole statement runs.
            for (String line; (line = reader.readLine()) != null; ) {
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    old.execSQL(sql.toString());
                    sql.setLength(0);
                }
            }
            reader.close();
        }
        old.execSQL("INSERT INTO ARTICLE (ID, TITLE, CATEGORY, UNIT, ORIGIN) VALUES ('a1', 'Milk', 'Dairy', 'PCS', 'USER')");
        old.execSQL("INSERT INTO ARTICLE (ID, TITLE, CATEGORY, UNIT, ORIGIN) VALUES ('a2', 'Bread', 'Bread', 'PCS', 'USER')");
        old.execSQL("INSERT INTO NOTE (ID, TITLE, MODIFIED, STORE_ID) VALUES ('n1', 'Old', '2015-01-01T00:00:00+0000', -1)");
        old.execSQL("INSERT INTO NOTE_ITEM (NOTE_ID, ITEM_ID) VALUES ('n1', 'a1')");
        old.execSQL("INSERT INTO NOTE_ITEM (NOTE_ID, ITEM_ID) VALUES ('n1', 'a2')");
        // Setting the stored version below 11 is what makes the app's open step run its upgrade.
        old.setVersion(10);
        old.close();
    }

    @Test
    public void anOlderDatabaseGetsUuidsForNotesAndArticlesWithTheLinksKept() throws Exception {
        writeVersion10Database();

        MainActivity main = start(MainActivity.class, StartTest.launchIntent()).get();

        assertEquals(11, db().getVersion());
        // Joining NOTE_ID and ITEM_ID lets each link be checked by the same pattern. The total is
        // 1 note, 2 articles and 2 links, which makes 5 values, and a joined link is 72
        // characters, or two 36-character ids.
        List<String> ids = query("SELECT ID FROM NOTE UNION ALL SELECT ID FROM ARTICLE UNION ALL SELECT NOTE_ID || ITEM_ID FROM NOTE_ITEM");
        assertEquals(5, ids.size());
        for (String id : ids) {
            assertTrue(id, id.matches("([0-9a-f-]{36})+"));
        }
        // Both rows are found only if the rewritten ids in NOTE_ITEM still match the new note and
        // article ids.
        assertEquals(Arrays.asList("Old|Bread", "Old|Milk"), query("SELECT n.TITLE, a.TITLE FROM NOTE n, NOTE_ITEM ni, ARTICLE a"
                + " WHERE ni.NOTE_ID = n.ID AND ni.ITEM_ID = a.ID ORDER BY a.TITLE"));
        assertEquals("Bread Milk ", NoteListTest.row(main, 0).get(1));
    }
}
