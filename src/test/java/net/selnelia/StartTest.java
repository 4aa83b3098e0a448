/*
 * Robolectric tests of first start and upgrades. The launcher intent for the app package starts
 * MainActivity on a fresh database, and the tests check the seeded default store, its categories
 * in sort order, the system articles and the empty-list view. Another test replays
 * SelneLiaApp.onCreate over stored version prefs, and a third runs under a pt locale.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * The intent a launcher would send. Other test classes reuse it to start MainActivity.
     */
    static Intent launchIntent() {
        SelneLiaApp app = (SelneLiaApp) RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void firstStartCreatesTheDatabaseAndShowsTheEmptyList() {
        SelneLiaApp app = (SelneLiaApp) RuntimeEnvironment.getApplication();
        MainActivity main = start(MainActivity.class, launchIntent()).get();

        assertNotNull(app.getFirstSeenDate());
        // On first start the history holds only the current version name.
        assertEquals("1.11", app.getVersionHistory());
        // The default store has id -1, the store id that seeded notes use.
        assertEquals(Arrays.asList("-1|Default"), query("SELECT ID, NAME FROM STORE"));
        assertEquals(Arrays.asList("Unspecified", "Fruit & Vegetables", "Bread", "Dairy", "Meat & Fish", "Frozen",
                "Dry Goods", "Household"), query("SELECT CATEGORY FROM STORE_CATEGORY WHERE STORE_ID = -1 ORDER BY SORT_ORDER"));
        assertEquals(Arrays.asList("Cheese", "Milk"),
                query("SELECT TITLE FROM ARTICLE WHERE CATEGORY = 'Dairy' AND ORIGIN = 'SYSTEM' ORDER BY TITLE"));
        assertEquals(0, ((ListView) main.findViewById(R.id.notesList)).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyNoteList).getVisibility());
        assertTrue(texts(main.getWindow().getDecorView()).contains(main.getString(R.string.no_notes)));
    }

    @Test
    public void aHigherVersionCodeAppendsToTheHistoryOnceAndFirstSeenStays() {
        SelneLiaApp app = (SelneLiaApp) RuntimeEnvironment.getApplication();
        String firstSeen = app.getFirstSeenDate();
        // Simulates an earlier install with version code 10 and history "1.10".
        Prefs.put(app, Prefs.APP_VERSION_CODE, 10);
        Prefs.put(app, Prefs.VERSION_HISTORY, "1.10");

        // Called twice: the second call must not append again, because the stored code is already
        // 11.
        app.onCreate();
        app.onCreate();

        assertEquals("1.10 -> 1.11", app.getVersionHistory());
        assertEquals(11, (int) Prefs.getInt(app, Prefs.APP_VERSION_CODE));
        assertEquals(firstSeen, app.getFirstSeenDate());
    }

    @Test
    @Config(qualifiers = "pt")
    public void anUnsupportedLanguageGetsTheEnglishCategoriesWithoutArticles() {
        // With pt, the categories are the English ones and no articles are seeded.
        start(MainActivity.class, launchIntent());

        assertTrue(query("SELECT CATEGORY FROM STORE_CATEGORY").contains("Dairy"));
        assertEquals(Collections.emptyList(), query("SELECT TITLE FROM ARTICLE"));
    }
}
