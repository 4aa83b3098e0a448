/*
 * Robolectric tests of selecting several notes on the main screen through its contextual action
 * bar, reached as main.cabHelper. Three notes, A, B and C, are seeded one second apart, and rows
 * are found by title instead of position. Selection starts with a long press or the check menu
 * action and grows by tapping a row's check box. The tests then delete or merge the selected notes
 * and check the NOTE and NOTE_ITEM tables.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;

import net.selnelia.domain.Note;

@RunWith(RobolectricTestRunner.class)
public class SelectNotesTest extends AppTestBase {

    /**
     * Set by startWithThreeNotes. The helpers below read it, so that method must run first.
     */
    private MainActivity main;

    private MainActivity startWithThreeNotes() {
        Date now = new Date();
        // C is newest, then B, then A. B holds two items and shares milk with A.
        NoteListTest.insertNote("a", "A", new Date(now.getTime() - 2000), "system-milk");
        NoteListTest.insertNote("b", "B", new Date(now.getTime() - 1000), "system-bread", "system-milk");
        NoteListTest.insertNote("c", "C", now, "system-apples");
        main = start(MainActivity.class, StartTest.launchIntent()).get();
        return main;
    }

    /** Long press on the row of the note with the given title. */
    private void longPress(String title) {
        ListView list = NoteListTest.notesList(main);
        // Looks the row up by title, since list order follows modification time.
        int position = position(list.getAdapter(), title);
        // Holding the touch for 1000 ms makes it a long press.
        touch(list.getChildAt(position), 1000);
        idle();
    }

    /** Taps the check box of a row while the notes are being selected. */
    private void tick(String title) {
        ListView list = NoteListTest.notesList(main);
        // A 0 ms touch on the row's check image is a tap.
        touch(list.getChildAt(position(list.getAdapter(), title)).findViewById(R.id.check_image), 0);
    }

    private static int position(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Note) adapter.getItem(i)).getTitle())) {
                return i;
            }
        }
        // Fails the test, naming the title that was not found.
        throw new AssertionError(title);
    }

    @Test
    public void deleteSoftDeletesTheSelectedNotes() {
        startWithThreeNotes();
        longPress("A");
        tick("C");
        // The long-pressed A and the ticked C are both selected.
        assertEquals(2, main.cabHelper.getItems().size());

        main.cabHelper.getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();

        assertFalse(main.cabHelper.isVisible());
        assertEquals(1, NoteListTest.notesList(main).getCount());
        // Deleted notes stay in the table marked DELETED, while the untouched B keeps a null
        // status.
        assertEquals(Arrays.asList("a|DELETED", "b|null", "c|DELETED"), query("SELECT ID, DIRTY_STATUS FROM NOTE ORDER BY ID"));
    }

    @Test
    public void mergeMovesTheItemsIntoThePickedNoteAndDeletesTheOthers() {
        startWithThreeNotes();
        // The check action starts selection with nothing selected. Merge stays hidden until two
        // notes are selected.
        shadowOf(main).clickMenuItem(R.id.action_check);
        idle();
        assertFalse(main.cabHelper.getMenu().findItem(R.id.action_merge).isVisible());
        tick("A");
        assertFalse(main.cabHelper.getMenu().findItem(R.id.action_merge).isVisible());
        tick("B");
        assertTrue(main.cabHelper.getMenu().findItem(R.id.action_merge).isVisible());

        main.cabHelper.getMenu().performIdentifierAction(R.id.action_merge, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The merge picker lists the selected notes, and A is picked as the target.
        int target = position(choices.getAdapter(), "A");
        choices.performItemClick(choices.getChildAt(target), target, target);
        idle();

        // B's row is removed outright, unlike deleted notes. Its bread and milk end up in A, with
        // milk there only once.
        assertEquals(Arrays.asList("a", "c"), query("SELECT ID FROM NOTE ORDER BY ID"));
        assertEquals(Arrays.asList("system-bread", "system-milk"),
                query("SELECT ITEM_ID FROM NOTE_ITEM WHERE NOTE_ID = 'a' ORDER BY ITEM_ID"));
        // Two rows remain, A and C, and selection mode has ended.
        assertEquals(2, NoteListTest.notesList(main).getCount());
        assertFalse(main.cabHelper.isVisible());
    }
}
