/*
 * Walks a new user from the note list into a new note and back, replaying the lifecycle of both
 * activities by hand through their controllers. type is shared with other tests to add an item the
 * way a user does, by filling the search box and pressing add.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A new user makes a note with two typed items and finds it on the list after going back. */
@RunWith(RobolectricTestRunner.class)
public class NoteFlowTest extends AppTestBase {

    static void type(NoteActivity note, String text) {
        ((EditText) note.findViewById(R.id.searchBox)).setText(text);
        ((Button) note.findViewById(R.id.addItemButton)).performClick();
        // Adding posts work and may queue AsyncTasks; idle runs them so the item is on the list
        // when type returns.
        idle();
    }

    @Test
    public void aNoteWithTwoTypedItemsShowsOnTheListAfterBack() {
        ActivityController<MainActivity> main = start(MainActivity.class, StartTest.launchIntent());
        shadowOf(main.get()).clickMenuItem(R.id.actionAdd);
        // Main is paused and stopped as Android would do once the note screen covers it.
        main.pause().stop();
        ActivityController<NoteActivity> note = start(NoteActivity.class, shadowOf(main.get()).getNextStartedActivity());

        type(note.get(), "eggs");
        type(note.get(), "flour");
        note.get().onBackPressed();
        // The order follows a real back step: note pauses, main comes back to resumed, then note
        // stops and is destroyed. idle then lets the save started on pause finish before the list
        // is read.
        note.pause();
        main.restart().start().resume();
        note.stop().destroy();
        idle();

        assertEquals(1, NoteListTest.notesList(main.get()).getCount());
        List<String> row = NoteListTest.row(main.get(), 0);
        // The row's first text joins the item titles, each followed by a space; its last text is
        // the item count in brackets.
        assertEquals("Eggs Flour ", row.get(0));
        assertEquals("(2)", row.get(row.size() - 1));
    }
}
