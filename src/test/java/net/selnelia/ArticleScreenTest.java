/*
 * Tests the article edit screen, which is always reached through a note: a note is stored with
 * some articles and opened. Then the edit button on one row is tapped, and the article screen is
 * started from the intent the note screen fired. The tests check what saving the unit, quantity
 * and category spinners writes to the ARTICLE table and to the edited note item. They also cover
 * refusal of a duplicate title and category, delete after confirmation, and the favourite toggle.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import net.selnelia.domain.Article;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest extends AppTestBase {

    /**
     * The note screen of the current test; edit reads its item list and the intent it started.
     */
    private NoteActivity note;

    /** Opens the article screen from the edit button of the item with that title. */
    private ArticleActivity edit(String title) {
        // The loop uses the adapter position as the child index, which only matches while the list
        // shows from its first row.
        ListView list = NoteScreenTest.items(note);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Article) list.getItemAtPosition(i)).getTitle().equals(title)) {
                touch(list.getChildAt(i).findViewById(R.id.editButton), 0);
            }
        }
        // Under Robolectric the tap only records the intent; passing it to start runs the article
        // screen through to resumed.
        return start(ArticleActivity.class, shadowOf(note).getNextStartedActivity()).get();
    }

    private static Spinner spinner(ArticleActivity article, int id) {
        return (Spinner) article.findViewById(id);
    }

    private static void select(ArticleActivity article, int id, int position) {
        spinner(article, id).setSelection(position);
        // Spinner selection callbacks are posted, so idle runs them before the next step reads the
        // screen.
        idle();
    }

    @Test
    public void saveStoresTheChosenUnitQuantityAndCategory() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        // Quantity is kept on the note item, not on the article, so it is set in NOTE_ITEM before
        // the note opens.
        db().execSQL("UPDATE NOTE_ITEM SET QUANTITY = '2' WHERE ITEM_ID = ?", new Object[] { "system-milk" });
        note = NoteScreenTest.open("week").get();
        ArticleActivity article = edit("Milk");
        assertEquals(Unit.VOLUME_LARGE, spinner(article, R.id.unit).getSelectedItem());
        assertEquals("2", spinner(article, R.id.qty).getSelectedItem());
        // The category item's text starts with the category title followed by a comma, so only the
        // part before the first comma is compared.
        assertEquals("Dairy", spinner(article, R.id.category).getSelectedItem().toString().split(",")[0]);
        // For this article the delete button is expected to be hidden. In the delete test, Eggs,
        // which the user typed, does have it.
        assertEquals(View.GONE, article.findViewById(R.id.deleteButton).getVisibility());

        select(article, R.id.unit, Unit.availableUnits(article).indexOf(Unit.PCS));
        // Quantity position 3 is expected to save as "3", and position 0 as no quantity at all, as
        // the checks after each save show.
        select(article, R.id.qty, 3);
        select(article, R.id.category, 1);
        article.findViewById(R.id.saveButton).performClick();

        assertTrue(article.isFinishing());
        // Unit and category end up on the article row, while the chosen quantity goes to the note
        // item being edited.
        assertEquals(Arrays.asList("PCS|Fruit & Vegetables"), query("SELECT UNIT, CATEGORY FROM ARTICLE WHERE ID = 'system-milk'"));
        assertEquals("3", NoteActivity.getEditItem().getQuantity());

        article = edit("Bread");
        select(article, R.id.qty, 0);
        article.findViewById(R.id.saveButton).performClick();
        // Position 0 clears the quantity to null instead of storing an empty string.
        assertNull(NoteActivity.getEditItem().getQuantity());
    }

    @Test
    public void choosingTheSavedUnitAgainBringsBackItsQuantities() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk");
        db().execSQL("UPDATE NOTE_ITEM SET QUANTITY = '2' WHERE ITEM_ID = ?", new Object[] { "system-milk" });
        note = NoteScreenTest.open("week").get();
        ArticleActivity article = edit("Milk");
        // Switching to another unit and back must restore the saved unit's quantity choices with
        // the saved value selected, not just the first entry.
        select(article, R.id.unit, Unit.availableUnits(article).indexOf(Unit.VOLUME_SMALL));
        select(article, R.id.unit, Unit.availableUnits(article).indexOf(Unit.VOLUME_LARGE));

        assertEquals("2", spinner(article, R.id.qty).getSelectedItem());
        // Saved with a real touch here rather than performClick, so the button is also reached
        // through touch dispatch.
        touch(article.findViewById(R.id.saveButton), 0);
        assertEquals("2", NoteActivity.getEditItem().getQuantity());
    }

    @Test
    public void aTitleAndCategoryInUseAreRefused() {
        note = NoteScreenTest.open(null).get();
        // After typing, two articles titled Milk exist. Moving the new one to the category at
        // position 3 must clash with Milk in Dairy.
        NoteFlowTest.type(note, "milk");
        ArticleActivity article = edit("Milk");
        select(article, R.id.category, 3);
        article.findViewById(R.id.saveButton).performClick();

        assertEquals("Milk already exists in Dairy", ShadowToast.getTextOfLatestToast());
        // The count stays at two, so the refused save neither merged nor removed an article.
        assertEquals(2, query("SELECT ID FROM ARTICLE WHERE TITLE = 'Milk'").size());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheArticleFromDatabaseAndNote() {
        note = NoteScreenTest.open(null).get();
        NoteFlowTest.type(note, "eggs");
        ArticleActivity article = edit("Eggs");
        // Cancel finishes the screen without changes, so Eggs is still on the note to be edited
        // again.
        article.findViewById(R.id.cancelButton).performClick();
        assertTrue(article.isFinishing());

        article = edit("Eggs");
        article.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the looper messages and queued AsyncTasks started by the confirmation before
        // the database and note are checked.
        idle();

        assertTrue(article.isFinishing());
        assertEquals(Collections.emptyList(), query("SELECT ID FROM ARTICLE WHERE TITLE = 'Eggs'"));
        assertEquals(0, NoteActivity.getCurrentNote().getNumItems());
    }

    @Test
    public void theFavouriteActionTogglesAndStoresTheFlag() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-bread");
        note = NoteScreenTest.open("week").get();
        ArticleActivity article = edit("Bread");

        // Each click writes the flag at once, without saving the screen, and the note's edited
        // item follows it.
        shadowOf(article).clickMenuItem(R.id.action_fav);
        assertEquals(Arrays.asList("1"), query("SELECT FAVORITE FROM ARTICLE WHERE ID = 'system-bread'"));
        shadowOf(article).clickMenuItem(R.id.action_fav);
        assertEquals(Arrays.asList("0"), query("SELECT FAVORITE FROM ARTICLE WHERE ID = 'system-bread'"));
        assertFalse(NoteActivity.getEditItem().isFavourite());
    }
}
