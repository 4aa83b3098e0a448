package net.selnelia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app keeps its database helper and DAOs in static singletons; each test starts on a fresh
 * application, so they are dropped around it.
 */
public abstract class AppTestBase {

    /** Runs the AsyncTasks only when idle() says, as they would after the screen's own work. */
    static PausedExecutorService background;

    @Before
    public void resetSingletons() throws Exception {
        closeAndReset();
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void closeDatabase() throws Exception {
        closeAndReset();
    }

    private static void closeAndReset() throws Exception {
        MainDBHelper helper = (MainDBHelper) setStatic(MainDBHelper.class, "INSTANCE");
        if (helper != null) {
            helper.close();
        }
        setStatic(NoteDAOImpl.class, "instance");
        setStatic(ArticleDAO.class, "instance");
        setStatic(StoreDAOImpl.class, "instance");
        setStatic(UpgradePostAction.class, "instance");
        BaseActivity.storeDAO = null;
        BaseActivity.noteDAO = null;
        BaseActivity.articleDAO = null;
        BaseActivity.restService = null;
    }

    private static Object setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }

    /** Starts an activity as Android does, through to resumed, and runs what it posted. */
    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
        ShadowLooper.idleMainLooper();
    }

    static SQLiteDatabase db() {
        return MainDBHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase();
    }

    static List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<String>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /**
     * A finger on the middle of view, held for holdMillis, as touch events dispatched to the decor
     * view of its window; then runs what the tap posted.
     */
    static void touch(View view, long holdMillis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The texts of the visible TextViews under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
