/*
 * Robolectric tests of the single-note screen, opened with the same intent the note list sends and
 * driven through its search box. typeAndWait plays the window's part so the AutoComplete can show
 * its popup, then polls the main looper until filtering, which runs on another thread, has shown
 * the suggestions. The tests check that typed text becomes a user article, that duplicates are
 * refused with a toast, and that suggestions show the typed prefix in bold and can be taken with
 * the Done key or a tap.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.inputmethod.EditorInfo;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selnelia.domain.NoteItem;

@RunWith(RobolectricTestRunner.class)
public class NoteScreenTest extends AppTestBase {

    /** Opens a stored note, or a new one for a null id, as the note list does. */
    static ActivityController<NoteActivity> open(String noteId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteActivity.class);
        // Without a NOTE_ID extra, the activity starts on a new note.
        if (noteId != null) {
            intent.putExtra(IntentKey.NOTE_ID, noteId);
        }
        return start(NoteActivity.class, intent);
    }

    static ListView items(NoteActivity note) {
        return (ListView) note.findViewById(R.id.singleNoteItemList);
    }

    static List<String> itemTitles(ListView list) {
        // Titles come from the adapter items, not from views, so rows that are not laid out still
        // count.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((NoteItem) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** Types into the search box and waits for the suggestions, which are filtered on another thread. */
    static TextView typeAndWait(NoteActivity note, String text) throws InterruptedException {
        AutoComplete box = (AutoComplete) note.findViewById(R.id.searchBox);
        // the window manager's part: the window is shown and has the focus, as on a device
        ViewRootImpl root = note.getWindow().getDecorView().getViewRootImpl();
        root.dispatchAppVisibility(true);
        root.windowFocusChanged(true);
        // A popup is only shown for a focused view in a focused window, so focus is set before the
        // text that starts filtering.
        box.requestFocus();
        box.setText(text);
        // Polls at most 100 times, about two seconds of sleep in total, while the filter result
        // comes back from the worker thread. Each pass advances the main looper 20 ms so the
        // result can be delivered. If the popup never shows, the loop simply ends and the caller's
        // assertion catches it.
        for (int i = 0; i < 100 && !box.isPopupShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Advances the looper another 100 ms so work queued after the popup appeared also runs.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return box;
    }

    @Test
    public void typedItemsAreAddedAsUserArticlesAndDuplicatesRefused() {
        NoteActivity note = open(null).get();
        NoteFlowTest.type(note, "e");
        NoteFlowTest.type(note, "eggs");
        // After both calls only Eggs is listed, so the single letter added no item. The stored
        // title starts with a capital.
        assertEquals(Arrays.asList("Eggs"), itemTitles(items(note)));
        assertEquals("Eggs was added", ShadowToast.getTextOfLatestToast());
        // The new article is stored as a USER article in the Unspecified category with usage 1.
        assertEquals(Arrays.asList("Eggs|Unspecified|USER|1"), query("SELECT TITLE, CATEGORY, ORIGIN, USAGE FROM ARTICLE WHERE ORIGIN = 'USER'"));
        // The box is cleared after a successful add.
        assertEquals("", ((TextView) note.findViewById(R.id.searchBox)).getText().toString());

        // Differs from the existing item only in case, yet is refused as a duplicate without
        // adding a row.
        NoteFlowTest.type(note, "Eggs");
        assertEquals("Eggs is already on the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, items(note).getCount());
    }

    @Test
    public void suggestionsShowTheTypedPartInBoldAndDoneTakesTheFirst() throws Exception {
        NoteActivity note = open(null).get();
        AutoComplete box = (AutoComplete) typeAndWait(note, "mi");
        assertTrue(box.isPopupShowing());
        // Builds the first suggestion row from the box's adapter. The items list is only a parent
        // for the inflated view.
        View row = box.getAdapter().getView(0, null, items(note));
        Spanned title = (Spanned) ((TextView) row.findViewById(R.id.articleTitle)).getText();
        // The first StyleSpan must cover the typed prefix. For example, typing "mi" bolds "Mi" in
        // "Milk".
        StyleSpan bold = title.getSpans(0, title.length(), StyleSpan.class)[0];
        assertEquals("Milk", title.toString());
        assertEquals("Mi", title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString());
        assertEquals("Dairy", ((TextView) row.findViewById(R.id.articleCategory)).getText().toString());

        // Done takes the first suggestion, Milk, and raises the stored usage of that article to 1.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(Arrays.asList("Milk"), itemTitles(items(note)));
        assertEquals(Arrays.asList("1"), query("SELECT USAGE FROM ARTICLE WHERE ID = 'system-milk'"));

        typeAndWait(note, "ap");
        // The suggestion list is read by reflection from the box's private mPopup field so that a
        // row can be tapped.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        idle();
        // The tapped suggestion, Apples, joins Milk and is listed before it.
        assertEquals(Arrays.asList("Apples", "Milk"), itemTitles(items(note)));
    }
}
