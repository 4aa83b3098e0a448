/*
 * Stores Store rows and their category rows in SQLite through the MainDBHelper singleton, and
 * serves as the single shared StoreDAO instance. save inserts a store and its categories in one
 * transaction. When that insert hits a constraint, save deletes the store with the same name and
 * saves again. Reads map cursor rows into Store and Category objects and close every cursor they
 * open, whether or not the mapping finishes.
 */
package net.selnelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.selnelia.domain.Category;
import net.selnelia.domain.Store;

public class StoreDAOImpl implements StoreDAO {

    public static final String STORE_TABLE_NAME = "STORE";
    public static final String STORE_ID = "ID";
    public static final String STORE_NAME = "NAME";
    public static final String STORE_MODIFIED = "MODIFIED";

    public static final String STORE_CATEGORY_TABLE_NAME = "STORE_CATEGORY";
    public static final String STORE_CATEGORY = "CATEGORY";
    public static final String STORE_CATEGORY_ID = "STORE_ID";
    public static final String STORE_CATEGORY_SORT_ORDER = "SORT_ORDER";

    private static final String[] SELECT_COLS = { STORE_ID, STORE_NAME, STORE_MODIFIED };

    /**
     * Created lazily by getInstance and kept for the life of the process, so the Context from the
     * first call is the one held.
     */
    private static StoreDAO instance;

    private Context mContext;
    private MainDBHelper dbHelper;

	private static final String LOG_TAG = "StoreDAO";

	private StoreDAOImpl(Context context) {
		mContext = context;
        dbHelper = MainDBHelper.getInstance(context);
	}

	public static StoreDAO getInstance(Context context) {
		if (instance == null) {
			instance = new StoreDAOImpl(context);
		}
		return instance;
	}

    /**
     * The store row and its category rows are written in one transaction. If any insert throws,
     * endTransaction runs without setTransactionSuccessful and everything is rolled back, so no
     * store is left without its categories.
     */
    private long insert(Store store) {
        Log.d(LOG_TAG, "Insert store " + store);
        ContentValues cv = createContentValues(store);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        long id;
        SQLiteStatement statement = null;
        try {
            // insertOrThrow returns the new row ID and throws SQLiteConstraintException on a
            // constraint violation, which save catches.
            id = database.insertOrThrow(STORE_TABLE_NAME, null, cv);
            Log.d(LOG_TAG, "Insert sorting " + store);
            // Values are bound by position, so this depends on the table's columns being store id,
            // category title and sort order, in that order.
            String sql = "INSERT INTO " + STORE_CATEGORY_TABLE_NAME + " VALUES (?,?,?);";
            statement = database.compileStatement(sql);
            int position = 0;
            for (Category cat : store.getCategories()) {
                statement.clearBindings();
                statement.bindLong(1, id);
                statement.bindString(2, cat.getTitle());
                // Sort orders start at 10 and follow list order, so three categories get 10, 11
                // and 12.
                statement.bindLong(3, 10 + position++);
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            if (statement != null) {
                statement.close();
            }
            database.endTransaction();
        }
        return id;
    }

	@Override
	public List<Store> findAll(boolean all) {
		String selection = null;
		if(!all) {
			// Without all, rows with ID 0 or lower are left out; results come back sorted by NAME.
			selection = STORE_ID + " > 0";
		}
        Cursor cursor = dbHelper.getReadableDatabase().query(STORE_TABLE_NAME, SELECT_COLS, selection, null, null, null, STORE_NAME);
		List<Store> stores = new ArrayList<Store>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					Store store = mapSingleStore(cursor);
					stores.add(store);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return stores;
	}
	
	@Override
    public Category findCategory(String title, Long storeId) {
        String[] columns = new String[] { STORE_CATEGORY, STORE_CATEGORY_SORT_ORDER };
        String selection = STORE_CATEGORY + " = ? AND " + STORE_CATEGORY_ID + " = ?";
        String[] selectionArgs = new String[] { title, storeId.toString() };
        // Distinct query limited to the given store; only the first match is mapped, and null
        // means the title is not in that store.
        Cursor cursor = dbHelper.getReadableDatabase().query(true, STORE_CATEGORY_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                	String cat = cursor.getString(cursor.getColumnIndex(STORE_CATEGORY));
                	int sortOrder = cursor.getInt(cursor.getColumnIndex(STORE_CATEGORY_SORT_ORDER));
                	return new Category(cat, sortOrder);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

	@Override
    public Store findById(long storeId) {
        String selection = STORE_ID + " =? ";
        String[] selectionArgs = {String.valueOf(storeId)};
        Cursor cursor = dbHelper.getReadableDatabase().query(STORE_TABLE_NAME, SELECT_COLS, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return mapSingleStore(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }


    @Override
	public List<Category> findAllCategories(long storeId) {
        String selection = STORE_CATEGORY_ID + " = ? ";
        String[] selectionArgs = { String.valueOf(storeId) };
        String[] columns = new String[] { STORE_CATEGORY, STORE_CATEGORY_SORT_ORDER };
        // Ordered by SORT_ORDER so categories come back in the order they were saved.
        Cursor cursor = dbHelper.getReadableDatabase().query(true, STORE_CATEGORY_TABLE_NAME, columns, selection, selectionArgs, null, null, STORE_CATEGORY_SORT_ORDER, null);
        List<Category> categories = new ArrayList<Category>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                	String cat = cursor.getString(cursor.getColumnIndex(STORE_CATEGORY));
                	int sortOrder = cursor.getInt(cursor.getColumnIndex(STORE_CATEGORY_SORT_ORDER));
                	Category category = new Category(cat, sortOrder);
                    categories.add(category);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return categories;
	}

    private Store mapSingleStore(Cursor cursor) {
        // getColumnIndex relies on the cursor holding all three SELECT_COLS columns; findAll and
        // findById both select exactly those.
        long id = cursor.getLong(cursor.getColumnIndex(STORE_ID));
        String title = cursor.getString(cursor.getColumnIndex(STORE_NAME));
        String modified = cursor.getString(cursor.getColumnIndex(STORE_MODIFIED));
        Store store = Store.withId(id);
        store.setName(title);
        store.setModified(modified);
        return store;
    }

    /**
     * Name-based delete used only by save to clear a store whose name clashes with the one being
     * saved.
     */
    private void delete(String name) {
        Log.d(LOG_TAG, "Delete store "+name);
        dbHelper.getWritableDatabase().delete(STORE_TABLE_NAME, STORE_NAME + "=?", new String[] { name });
    }

    @Override
    public void delete(long id) {
        Log.d(LOG_TAG, "Delete store with id "+ id);
        // Removes only the STORE row; category rows are not touched here.
        dbHelper.getWritableDatabase().delete(STORE_TABLE_NAME, STORE_ID + "=?", new String[] { String.valueOf(id) });
    }
	
	@Override
	public long save(Store store) {
        long result;
        try {
            result = insert(store);
            // Toast needs a thread with a Looper, so save must run on such a thread, like the UI
            // thread; the message is shown only after a successful insert.
            Toast.makeText(mContext, mContext.getString(R.string.saved_as, store.getName()), Toast.LENGTH_LONG).show();
        } catch(SQLiteConstraintException se) {
            Log.d(LOG_TAG, "Store exists. Replace it " + store);
            delete(store.getName());
            result = save(store);
        }
        return result;
	}

    private ContentValues createContentValues(Store store) {
        ContentValues cv = new ContentValues();
        cv.put(STORE_NAME, store.getName());
        // MODIFIED is reset to the current time on every save; ID is not set here.
        cv.put(STORE_MODIFIED, Util.nowAsISO());
        return cv;
    }
}
