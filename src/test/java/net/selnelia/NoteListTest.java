/*
 * Robolectric tests of the note list on the main screen. Notes are seeded straight into the NOTE
 * and NOTE_ITEM tables, MainActivity is started with the launcher intent, and the ListView rows
 * are read back as text. The tests check newest-first order, the soft deletion of empty untitled
 * notes, refreshing on the note-updated broadcast only while the activity is resumed, and the
 * intents started by the add action and a row tap. Other test classes reuse the static helpers to
 * seed notes and find the list.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest extends AppTestBase {

    /**
     * Milliseconds in one day, 86,400,000, used to move dates back by whole days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /** A stored note holding the given articles, modified at the given time. */
    static void insertNote(String id, String title, Date modified, String... articleIds) {
        // Each note is put in store -1 and gets MODIFIED as an ISO string from Util. The title may
        // be null, as for the blank note below.
        db().execSQL("INSERT INTO NOTE (ID, TITLE, MODIFIED, STORE_ID) VALUES (?, ?, ?, -1)",
                new Object[] { id, title, Util.toISOString(modified) });
        // Adds one NOTE_ITEM link per article id, so the count shown on a row equals the number of
        // ids passed. Passing no ids gives an empty note.
        for (String articleId : articleIds) {
            db().execSQL("INSERT INTO NOTE_ITEM (NOTE_ID, ITEM_ID) VALUES (?, ?)", new Object[] { id, articleId });
        }
    }

    static ListView notesList(MainActivity main) {
        return (ListView) main.findViewById(R.id.notesList);
    }

    static java.util.List<String> row(MainActivity main, int position) {
        // getChildAt counts only laid-out child views, so this reads what is on screen at that
        // position.
        return texts(notesList(main).getChildAt(position));
    }

    @Test
    public void showsNotesNewestFirstAndSoftDeletesEmptyUntitledOnes() {
        Date now = new Date();
        // Weekend is a day older than Party, so Party must be the first row. The blank note has no
        // title and no items.
        insertNote("weekend", "Weekend", new Date(now.getTime() - DAY), "system-milk", "system-bread");
        insertNote("party", "Party", now, "system-apples");
        insertNote("blank", null, now);

        MainActivity main = start(MainActivity.class, StartTest.launchIntent()).get();

        // Only two rows, because the empty untitled note is not listed.
        assertEquals(2, notesList(main).getCount());
        String time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(now);
        // A row reads: the title; the item titles, each followed by a space; "Today at" plus the
        // short local time for a note modified today; and the item count in brackets.
        assertEquals(Arrays.asList("Party", "Apples ", "Today at " + time, "(1)"), row(main, 0));
        assertEquals("Bread Milk ", row(main, 1).get(1));
        assertEquals("(2)", row(main, 1).get(3));
        // The note from yesterday must not get the Today label.
        assertFalse(row(main, 1).get(2).startsWith("Today"));
        // The blank note stays in the table, marked DELETED instead of being removed.
        assertEquals(Arrays.asList("DELETED"), query("SELECT DIRTY_STATUS FROM NOTE WHERE ID = 'blank'"));
    }

    @Test
    public void refreshesOnTheNoteUpdatedBroadcastWhileShown() {
        ActivityController<MainActivity> controller = start(MainActivity.class, StartTest.launchIntent());
        // Inserted while the activity is resumed, so the broadcast must bring the count to 1.
        insertNote("late", "Late", new Date(), "system-rice");
        Util.sendNoteUpdatedBroadcast(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(1, notesList(controller.get()).getCount());

        // After pause, the second insert and broadcast must leave the count at 1.
        controller.pause();
        insertNote("later", "Later", new Date(), "system-soap");
        Util.sendNoteUpdatedBroadcast(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(1, notesList(controller.get()).getCount());
    }

    @Test
    public void addStartsANewNoteAndTappingARowOpensIt() {
        insertNote("weekend", "Weekend", new Date(), "system-milk");
        MainActivity main = start(MainActivity.class, StartTest.launchIntent()).get();

        // The add action opens NoteActivity without a NOTE_ID extra, which stands for a new note.
        shadowOf(main).clickMenuItem(R.id.actionAdd);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra(IntentKey.NOTE_ID));

        ListView list = notesList(main);
        // Tapping the only row must pass that note's id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("weekend", open.getStringExtra(IntentKey.NOTE_ID));
    }
}
