/*
 * Robolectric tests of stores, which set the order in which categories, and so a note's items, are
 * listed. insertStore copies the default store's categories into a new store, giving Dairy sort
 * order 5. The tests cover the store picker on the note screen, items whose category a store
 * lacks, the store list, the one-time sort tip, moving and saving categories in SortActivity, and
 * deleting a store while the default store is protected.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.selnelia.domain.Category;

@RunWith(RobolectricTestRunner.class)
public class StoresTest extends AppTestBase {

    /** A saved store with the default store's categories, Dairy first. */
    static void insertStore(long id, String name) {
        // The caller chooses the id; MODIFIED is set to now as an ISO string.
        db().execSQL("INSERT INTO STORE (ID, NAME, MODIFIED) VALUES (?, ?, ?)", new Object[] { id, name, Util.nowAsISO() });
        // INSERT ... SELECT copies every category of store -1 under the new id and keeps its
        // SORT_ORDER, except Dairy, which gets 5. The tests below expect Milk before Bread in such
        // a store.
        db().execSQL("INSERT INTO STORE_CATEGORY SELECT ?, CATEGORY, CASE CATEGORY WHEN 'Dairy' THEN 5 ELSE SORT_ORDER END"
                + " FROM STORE_CATEGORY WHERE STORE_ID = -1", new Object[] { id });
    }

    static Intent sortIntent(Long storeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortActivity.class);
        // A null id leaves out STORE_ID, and SortActivity then shows the default store's
        // categories, as checked below.
        if (storeId != null) {
            intent.putExtra(IntentKey.STORE_ID, storeId.longValue());
        }
        return intent;
    }

    private static List<String> shownCategories(SortActivity sort) {
        ListView list = (ListView) sort.findViewById(R.id.categoryList);
        List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Category) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static void saveAs(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A null name leaves the text already in the field, as on a second save of a named store.
        if (name != null) {
            ((EditText) shadowOf(dialog).getView()).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pickingAStoreReloadsTheNoteInItsOrderAndEditOpensTheStores() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        insertStore(5, "Corner shop");
        NoteActivity note = NoteScreenTest.open("week").get();
        // Under the default store, Bread is listed before Milk.
        assertEquals(Arrays.asList("Bread", "Milk"), NoteScreenTest.itemTitles(NoteScreenTest.items(note)));

        shadowOf(note).clickMenuItem(R.id.action_sort);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView stores = picker.getListView();
        // The picker opens with the note's current store, Default, checked.
        assertEquals("Default", stores.getItemAtPosition(stores.getCheckedItemPosition()).toString());
        // Picking row 0, Corner shop, reorders the items and stores 5 as the note's store.
        stores.performItemClick(stores.getChildAt(0), 0, 0);
        idle();

        assertEquals(Arrays.asList("Milk", "Bread"), NoteScreenTest.itemTitles(NoteScreenTest.items(note)));
        assertEquals(Arrays.asList("5"), query("SELECT STORE_ID FROM NOTE"));

        shadowOf(note).clickMenuItem(R.id.action_sort);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(note).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anItemWhoseCategoryTheStoreDoesNotSortStaysOnTheNote() {
        NoteListTest.insertNote("week", "Week", new Date(), "system-milk", "system-bread");
        insertStore(5, "Corner shop");
        // Store 5 now lacks Dairy, and the note uses that store. Milk still shows, before Bread.
        db().execSQL("DELETE FROM STORE_CATEGORY WHERE STORE_ID = 5 AND CATEGORY = 'Dairy'");
        db().execSQL("UPDATE NOTE SET STORE_ID = 5");
        ActivityController<NoteActivity> note = NoteScreenTest.open("week");
        assertEquals(Arrays.asList("Milk", "Bread"), NoteScreenTest.itemTitles(NoteScreenTest.items(note.get())));

        // Makes Cheese a favourite so it can be added from the favourites list.
        db().execSQL("UPDATE ARTICLE SET FAVORITE = 1 WHERE ID = 'system-cheese'");
        shadowOf(note.get()).clickMenuItem(R.id.action_fav);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Touching child 1 of the favourites list adds Cheese, which is listed first once back
        // closes the list.
        touch(((ExpandableListView) note.get().findViewById(R.id.favouriteListView)).getChildAt(1), 0);
        note.get().onBackPressed();
        idle();
        assertEquals(Arrays.asList("Cheese", "Milk", "Bread"), NoteScreenTest.itemTitles(NoteScreenTest.items(note.get())));

        // Tapping Bread at position 2 checks it. Pausing saves the items, so the table shows Bread
        // checked and Milk not.
        NoteItemsTest.tap(NoteScreenTest.items(note.get()), 2);
        note.pause();
        idle();
        assertEquals(Arrays.asList("system-bread|1", "system-milk|0"), query("SELECT ITEM_ID, CHECKED FROM NOTE_ITEM WHERE ITEM_ID <> 'system-cheese' ORDER BY ITEM_ID"));
    }

    @Test
    public void withOnlyTheDefaultStoreSortOpensForIt() {
        NoteActivity note = NoteScreenTest.open(null).get();
        shadowOf(note).clickMenuItem(R.id.action_sort);
        // With only the default store, sort goes straight to SortActivity without a STORE_ID
        // extra.
        Intent sort = shadowOf(note).getNextStartedActivity();
        assertEquals(SortActivity.class.getName(), sort.getComponent().getClassName());
        assertFalse(sort.hasExtra(IntentKey.STORE_ID));
    }

    @Test
    public void theStoreListShowsSavedStoresByNameAndOpensSortForThem() {
        StoreActivity empty = start(StoreActivity.class, new Intent()).get();
        // With no saved stores, the empty view shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyItemList).getVisibility());

        insertStore(5, "Corner shop");
        insertStore(6, "Alpha market");
        StoreActivity stores = start(StoreActivity.class, new Intent()).get();
        ListView list = (ListView) stores.findViewById(R.id.storeList);
        // Stores are listed by name, so Alpha market (id 6) comes before Corner shop (id 5).
        assertEquals(Arrays.asList("Alpha market", "Corner shop"), texts(list));

        list.performItemClick(list.getChildAt(1), 1, 1);
        // Row 1 is Corner shop, so its id 5 is passed. The add action passes -1.
        assertEquals(5, shadowOf(stores).getNextStartedActivity().getLongExtra(IntentKey.STORE_ID, 0));
        shadowOf(stores).clickMenuItem(R.id.actionAdd);
        assertEquals(-1, shadowOf(stores).getNextStartedActivity().getLongExtra(IntentKey.STORE_ID, 0));
    }

    @Test
    public void theTipShowsUntilItIsConfirmed() {
        // The first start shows the tip. Confirming it with neutral means the next start shows no
        // dialog.
        start(SortActivity.class, sortIntent(null));
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sort_tip), shadowOf(tip).getMessage());
        tip.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        assertFalse(tip.isShowing());
        start(SortActivity.class, sortIntent(null));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void categoriesAreMovedAndSavedAsAStoreWhoseNameIsReplacedOnASecondSave() {
        // Marks the tip as shown so no dialog covers the screen.
        Prefs.put(RuntimeEnvironment.getApplication(), Prefs.SORT_TIP_SHOWN, true);
        SortActivity sort = start(SortActivity.class, sortIntent(null)).get();
        List<String> order = shownCategories(sort);
        assertEquals(query("SELECT CATEGORY FROM STORE_CATEGORY WHERE STORE_ID = -1 ORDER BY SORT_ORDER"), order);
        ListView list = (ListView) sort.findViewById(R.id.categoryList);
        // Moving the top row up leaves the order unchanged, and moving it down then swaps rows 0
        // and 1, which gives the swapped list below.
        list.getChildAt(0).findViewById(R.id.moveUp).performClick();
        list.getChildAt(0).findViewById(R.id.moveDown).performClick();
        idle();
        Collections.swap(order, 0, 1);
        assertEquals(order, shownCategories(sort));

        shadowOf(sort).clickMenuItem(R.id.action_save);
        saveAs("Corner shop");
        assertEquals("Saved as Corner shop", ShadowToast.getTextOfLatestToast());
        // Saving shows a toast and finishes the activity.
        assertTrue(sort.isFinishing());
        // The new store's id is read back by name and used to check the saved order.
        String id = query("SELECT ID FROM STORE WHERE NAME = 'Corner shop'").get(0);
        assertEquals(order, query("SELECT CATEGORY FROM STORE_CATEGORY WHERE STORE_ID = ? ORDER BY SORT_ORDER", id));

        SortActivity again = start(SortActivity.class, sortIntent(Long.valueOf(id))).get();
        assertEquals(order, shownCategories(again));
        ((ListView) again.findViewById(R.id.categoryList)).getChildAt(0).findViewById(R.id.moveDown).performClick();
        shadowOf(again).clickMenuItem(R.id.action_save);
        saveAs(null);
        Collections.swap(order, 0, 1);
        // There is still only one saved store, Corner shop, which now holds the swapped-back
        // order.
        assertEquals(Arrays.asList("Corner shop"), query("SELECT NAME FROM STORE WHERE ID > 0"));
        assertEquals(order, query("SELECT sc.CATEGORY FROM STORE_CATEGORY sc, STORE s WHERE s.ID = sc.STORE_ID"
                + " AND s.NAME = 'Corner shop' ORDER BY sc.SORT_ORDER"));
    }

    @Test
    public void aSavedStoreIsDeletedButTheDefaultStoreCannotBe() {
        Prefs.put(RuntimeEnvironment.getApplication(), Prefs.SORT_TIP_SHOWN, true);
        insertStore(5, "Corner shop");
        // The default store, id -1, hides the delete action.
        SortActivity defaultStore = start(SortActivity.class, sortIntent(-1L)).get();
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(defaultStore, null).getMenu();
        defaultStore.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_delete).isVisible());

        SortActivity sort = start(SortActivity.class, sortIntent(5L)).get();
        shadowOf(sort).clickMenuItem(R.id.action_delete);
        // Deleting store 5 finishes the screen and removes its row and its categories, leaving
        // only store -1.
        assertTrue(sort.isFinishing());
        assertEquals(Arrays.asList("-1"), query("SELECT ID FROM STORE"));
        assertEquals(Collections.emptyList(), query("SELECT * FROM STORE_CATEGORY WHERE STORE_ID = 5"));
    }
}
