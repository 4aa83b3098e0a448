/*
 * Tests a stored note's item screen: checking items into the cart and back, deleting selected
 * items, renaming, sharing as text, and adding favourites from their layer. Notes are written
 * straight to the database with NoteListTest.insertNote and opened the way the note list opens
 * them. Taps go through real touch events, so the list's own click and long-press handling runs.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class NoteItemsTest extends AppTestBase {

    /** A stored note with Bread and Milk (2 l, already in the cart), opened as the list opens it. */
    static NoteActivity openWeekNote() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        db().execSQL("UPDATE NOTE_ITEM SET CHECKED = 1, QUANTITY = '2' WHERE ITEM_ID = ?", new Object[] { "system-milk" });
        return NoteScreenTest.open("week").get();
    }

    /**
     * The position is used as the child index, which matches the adapter position only while the
     * list shows from its first row. idle then runs what the tap posted.
     */
    static void tap(ListView list, int position) {
        touch(list.getChildAt(position), 0);
        idle();
    }

    static String text(NoteActivity note, int id) {
        return ((TextView) note.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAnItemChecksItIntoTheCartAndTheLastOneCongratulates() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        NoteActivity note = NoteScreenTest.open("week").get();
        ListView list = NoteScreenTest.items(note);
        // Nothing is checked yet. Each tap on the top row moves that item to the cart and raises
        // the count by one.
        assertEquals("0", text(note, R.id.cart_count));

        tap(list, 0);
        assertEquals(Arrays.asList("Milk"), NoteScreenTest.itemTitles(list));
        assertEquals("1", text(note, R.id.cart_count));
        // While items remain, the empty view keeps its normal text; it switches to the
        // congratulation only once the last item is checked.
        assertEquals(note.getString(R.string.empty_list), text(note, R.id.emptyItemList));

        tap(list, 0);
        assertEquals(0, list.getCount());
        assertEquals("2", text(note, R.id.cart_count));
        assertEquals(note.getString(R.string.congrats), text(note, R.id.emptyItemList));
        // Checking marks the note dirty, which is what lets the next pause write it, as
        // NoteLifecycleTest shows.
        assertTrue(NoteActivity.getCurrentNote().isDirty());
    }

    @Test
    public void theCartShowsCheckedItemsAndUnchecksATappedOneAndBackFlipsBack() {
        NoteActivity note = openWeekNote();
        note.findViewById(R.id.cartPanel).performClick();
        // The panel click starts delayed work; moving the clock on by a second lets it finish
        // before the cart list is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView cart = (ListView) note.findViewById(R.id.cartItemList);
        assertEquals(Arrays.asList("Milk"), NoteScreenTest.itemTitles(cart));
        // A cart row shows the quantity followed by the unit's label.
        assertEquals("2 l", ((TextView) cart.getChildAt(0).findViewById(R.id.qty)).getText().toString());
        assertEquals(note.getString(R.string.my_cart), note.getSupportActionBar().getTitle());

        tap(cart, 0);
        assertEquals(0, cart.getCount());

        // Back while the cart is showing returns to the items instead of leaving the screen. The
        // unchecked Milk then appears after Bread.
        note.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(note.isFinishing());
        assertEquals(Arrays.asList("Bread", "Milk"), NoteScreenTest.itemTitles(NoteScreenTest.items(note)));
    }

    @Test
    public void selectedItemsAreDeleted() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        NoteActivity note = NoteScreenTest.open("week").get();
        // The check action opens the selection bar. It is closed again before the long press below
        // opens it anew.
        shadowOf(note).clickMenuItem(R.id.action_check);
        assertTrue(note.getCabHelper().isVisible());
        note.getCabHelper().finish();
        idle();

        ListView list = NoteScreenTest.items(note);
        // Holding for a second makes the touch a long press, which starts selection on the first
        // row; the plain tap that follows adds the second row.
        touch(list.getChildAt(0), 1000);
        idle();
        tap(list, 1);
        assertEquals(2, note.getCabHelper().getItems().size());

        note.getCabHelper().getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        assertEquals("2 item(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
        // Deleting both rows empties the list and closes the selection bar.
        assertFalse(note.getCabHelper().isVisible());
    }

    @Test
    public void editTitleTrimsItAndShowsItAsSubtitle() {
        NoteActivity note = openWeekNote();
        shadowOf(note).clickMenuItem(R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Weekly shop ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Weekly shop", NoteActivity.getCurrentNote().getTitle());
        assertEquals("Weekly shop", note.getSupportActionBar().getSubtitle());
        assertEquals(note.getString(R.string.note_title_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNoteByCategoryWithTheSignature() {
        NoteActivity note = openWeekNote();
        shadowOf(note).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(note).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Items are grouped under a category heading, with a blank line between groups. A quantity
        // follows the title after padding spaces, and the signature string ends the text.
        assertEquals("\nBread\n - Bread\n\nDairy\n - Milk     2 l\n\n" + note.getString(R.string.send_to_signature),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouritesPickedInTheLayerAreAddedWhenItCloses() {
        // Three articles are flagged as favourites straight in the database; the note already
        // holds Milk.
        db().execSQL("UPDATE ARTICLE SET FAVORITE = 1 WHERE ID IN ('system-milk', 'system-bread', 'system-apples')");
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk");
        NoteActivity note = NoteScreenTest.open("week").get();
        shadowOf(note).clickMenuItem(R.id.action_fav);
        // A short clock advance lets the layer open before its views are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        ExpandableListView favourites = (ExpandableListView) note.findViewById(R.id.favouriteListView);
        assertEquals(View.VISIBLE, note.findViewById(R.id.favouritesLayer).getVisibility());
        // Each category header is followed by its favourites, so the texts alternate between
        // heading and title.
        assertEquals(Arrays.asList("Bread", "Bread", "Dairy", "Milk", "Fruit & Vegetables", "Apples"),
                texts(favourites));
        // Child 3 is Milk's row. Since the note already has Milk, the row is checked and disabled,
        // so the touch on it below changes nothing.
        CheckableLayout milk = (CheckableLayout) favourites.getChildAt(3);
        assertTrue(milk.isChecked());
        assertFalse(milk.isEnabled());
        // Child 1 is Bread's row; touching it checks Bread for adding.
        touch(favourites.getChildAt(1), 0);
        touch(milk, 0);

        note.onBackPressed();
        idle();
        assertFalse(note.isFinishing());
        assertEquals(Arrays.asList("Bread", "Milk"), NoteScreenTest.itemTitles(NoteScreenTest.items(note)));
        // Back closes the layer and adds what was picked without leaving the note; only Bread is
        // reported as added.
        assertEquals("Bread was added", ShadowToast.getTextOfLatestToast());
    }
}
