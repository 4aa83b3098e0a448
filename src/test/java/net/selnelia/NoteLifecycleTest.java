/*
 * Tests when the note screen writes its note: on pause for a new note, only when something changed
 * for a stored one, and even when another note screen is created before the save has run. A
 * receiver registered before each test counts local broadcasts with action UPDATED and the Note
 * class name as category, so each test can check how many saves were announced. Up navigation and
 * the analytics hit sent on resume for a user article are covered too.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.selnelia.domain.Note;

@RunWith(RobolectricTestRunner.class)
public class NoteLifecycleTest extends AppTestBase {

    /**
     * Broadcasts seen by this test's receiver; each test runs on a fresh instance starting at 0.
     */
    private int broadcasts;

    @Before
    public void countNoteUpdates() {
        IntentFilter filter = new IntentFilter("UPDATED");
        // A broadcast needs both the action and this category to match before it is counted.
        filter.addCategory(Note.class.getName());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, filter);
    }

    @Test
    @Config(shadows = ShadowNavUtils.class)
    public void upGoesToTheNoteList() {
        NoteActivity note = NoteScreenTest.open(null).get();
        shadowOf(note).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(note).getNextStartedActivity();
        // Up starts the note list activity and finishes the note screen.
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(note.isFinishing());
    }

    @Test
    public void aNewNoteIsInsertedWhenTheScreenPauses() {
        ActivityController<NoteActivity> note = NoteScreenTest.open(null);
        NoteFlowTest.type(note.get(), "eggs");
        // The save is expected on pause; idle runs any background work it queued before the
        // database is read.
        note.pause();
        idle();

        String id = NoteActivity.getCurrentNote().getId();
        // The new note is written with store id -1, the default store, and a null dirty status.
        assertEquals(Arrays.asList(id + "|-1|null"), query("SELECT ID, STORE_ID, DIRTY_STATUS FROM NOTE"));
        assertEquals(Arrays.asList("Eggs|0"), query("SELECT a.TITLE, ni.CHECKED FROM NOTE_ITEM ni, ARTICLE a WHERE a.ID = ni.ITEM_ID AND ni.NOTE_ID = ?", id));
        assertEquals(1, broadcasts);
    }

    @Test
    public void anExistingNoteIsRewrittenOnlyWhenChanged() {
        // An epoch modified time makes any rewrite show up as a changed MODIFIED value.
        NoteListTest.insertNote("week", "Week", new Date(0), "system-milk", "system-bread");
        ActivityController<NoteActivity> note = NoteScreenTest.open("week");
        // Pausing without a change must leave MODIFIED alone and send no broadcast.
        note.pause();
        idle();
        assertEquals(Collections.singletonList(Util.toISOString(new Date(0))), query("SELECT MODIFIED FROM NOTE"));
        assertEquals(0, broadcasts);

        note.resume();
        // Tapping the top row, Bread, checks it, so the next pause has a change to write.
        NoteItemsTest.tap(NoteScreenTest.items(note.get()), 0);
        note.pause();
        idle();
        assertEquals(Arrays.asList("system-bread|1", "system-milk|0"), query("SELECT ITEM_ID, CHECKED FROM NOTE_ITEM ORDER BY ITEM_ID"));
        assertNotEquals(Collections.singletonList(Util.toISOString(new Date(0))), query("SELECT MODIFIED FROM NOTE"));
        assertEquals(1, broadcasts);
    }

    @Test
    public void theLeftNoteIsSavedWhenAnotherOpensBeforeTheSaveRuns() {
        NoteListTest.insertNote("week", "Week", new Date(0), "system-milk", "system-bread");
        NoteListTest.insertNote("other", "Other", new Date(0), "system-apples");
        ActivityController<NoteActivity> note = NoteScreenTest.open("week");
        NoteItemsTest.tap(NoteScreenTest.items(note.get()), 0);
        note.pause();
        // The second screen is only created, while the first note's save is still queued; the left
        // note's change must still be written.
        Robolectric.buildActivity(NoteActivity.class, new Intent().putExtra(IntentKey.NOTE_ID, "other")).create();
        idle();
        // Only Bread is checked, so the save wrote the note that was left, not the one being
        // opened.
        assertEquals(Arrays.asList("system-bread|1"), query("SELECT ITEM_ID, CHECKED FROM NOTE_ITEM WHERE CHECKED = 1"));
        assertEquals(1, broadcasts);
    }

    @Test
    public void theFirstUserArticleModifiedSinceTheLastUploadIsSentOnResume() {
        // Two user articles with different MODIFIED values. Only the earlier one is expected to be
        // sent, and its time becomes the last-upload mark.
        db().execSQL("INSERT INTO ARTICLE (ID, TITLE, CATEGORY, UNIT, MODIFIED, ORIGIN) VALUES (?, ?, ?, 'PCS', ?, 'USER')",
                new Object[] { "oat", "Oat milk", "Dairy", "2026-01-02T10:00:00+0000" });
        db().execSQL("INSERT INTO ARTICLE (ID, TITLE, CATEGORY, UNIT, MODIFIED, ORIGIN) VALUES (?, ?, ?, 'PCS', ?, 'USER')",
                new Object[] { "typed", "Typed", "Unspecified", "2026-01-03T10:00:00+0000" });
        ActivityController<NoteActivity> note = NoteScreenTest.open(null);
        // Across the resume in setup and this one, exactly one analytics hit must be logged.
        note.pause().resume();

        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
        assertEquals(1, hits.size());
        // The log message is shown on failure; it must name the create action with the article
        // title and the English language.
        assertTrue(hits.get(0).msg, hits.get(0).msg.contains("action=create, label=Oat milk") && hits.get(0).msg.contains("lang=en"));
        assertEquals("2026-01-02T10:00:00+0000", Prefs.getString(note.get(), Prefs.LAST_ARTICLE_UPLOAD));
    }
}
