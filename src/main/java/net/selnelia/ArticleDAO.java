/*
 * Reads and writes rows of the ARTICLE table through one shared MainDBHelper, kept in a single
 * lazily created instance. Writes go through createContentValues, which turns an Article into
 * column values and, on update, compares them with the stored row read by findById to decide
 * whether MODIFIED gets a new timestamp. Every query maps rows with mapSingleArticle and closes
 * its cursor in a finally block. insert and createContentValues also fill in missing fields on the
 * passed Article (id, category, unit), so callers see those values afterwards.
 */
package net.selnelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.selnelia.domain.Article;
import net.selnelia.domain.Category;

/**
 * DAO for articles
 * 
 */
public class ArticleDAO {

	/**
	 * Created by the first getInstance call; that caller's context is kept for every later use.
	 */
	private static ArticleDAO instance;

	public static final String TABLE_NAME = "ARTICLE";
	public static final String COL_ID = "ID";
	public static final String COL_TITLE = "TITLE";
	public static final String COL_CATEGORY = "CATEGORY";
	public static final String COL_UNIT = "UNIT";
	public static final String COL_MODIFIED = "MODIFIED";
	public static final String COL_ORIGIN = "ORIGIN";
	public static final String COL_USAGE = "USAGE";
	public static final String COL_FAVOURITE = "FAVORITE";
	/**
	 * Projection used by all queries; mapSingleArticle looks columns up by name, so the order here
	 * does not matter.
	 */
	final static String[] COLS = { COL_ID, COL_TITLE, COL_CATEGORY, COL_UNIT,
			COL_MODIFIED, COL_ORIGIN, COL_USAGE, COL_FAVOURITE };

	private static final String LOG_TAG = "ArticleDAO";

	private Context context;
	private MainDBHelper dbHelper;

	private ArticleDAO(Context context) {
		this.context = context;
		dbHelper = MainDBHelper.getInstance(context);
	}

	public static ArticleDAO getInstance(Context context) {
		if (instance == null) {
			instance = new ArticleDAO(context);
		}
		return instance;
	}

	/**
	 * The passed article gains a fresh random UUID and, if it has none, the unspecified category
	 * before the row is written.
	 */
	void insert(Article article) {
		if (article.getCategory() == null) {
			article.setCategory(Category.unspecified(context));
		}
		article.setId(UUID.randomUUID().toString());
		Log.d(LOG_TAG, "Insert new Article " + article);

		// With no old article the row always gets the current MODIFIED time; ORIGIN is always USER
		// for inserts.
		ContentValues cv = createContentValues(article, null);
		cv.put(COL_ORIGIN, Article.Origin.USER.name());
		dbHelper.getWritableDatabase().insert(TABLE_NAME, null, cv);
	}

	void delete(String articleId) {
		Log.d(LOG_TAG, "Delete article " + articleId);
		dbHelper.getWritableDatabase().delete(TABLE_NAME, COL_ID + "=?",
				new String[] { String.valueOf(articleId) });
	}

	/**
	 * Returns the number of rows changed, 0 when no row has this id; the stored row is read first
	 * only to compare fields in createContentValues.
	 */
	long update(Article changedArticle) {
		Article oldArticle = findById(changedArticle.getId());
		Log.d(LOG_TAG, "Update Article " + oldArticle + " to "
				+ changedArticle);

		ContentValues cv = createContentValues(changedArticle, oldArticle);
		return dbHelper.getWritableDatabase().update(TABLE_NAME, cv, COL_ID + "=?",
				new String[] { String.valueOf(changedArticle.getId()) });
	}

	/**
	 * Writes the in-memory usage plus one, not a SQL increment: an article holding usage 4 stores
	 * 5 even if the row already held more. MODIFIED is left as it was.
	 */
	long updateUsage(Article changedArticle) {
		Log.d(LOG_TAG, "Update usage " + changedArticle + " +1");
		ContentValues cv = new ContentValues();
		cv.put(COL_USAGE, changedArticle.getUsage() + 1);
		return dbHelper.getWritableDatabase().update(TABLE_NAME, cv, COL_ID + "=?",
				new String[] { String.valueOf(changedArticle.getId()) });
	}

	/**
	 * Find all articles modified after given timestamp
	 * 
	 * @param since
	 *            timestamp
	 * @return list of Articles
	 */
	public List<Article> findModified(String since) {
		// The localized unspecified title is the stored category text for uncategorized articles,
		// so it is excluded.
		String unspecified = context.getResources().getString(
				R.string.category_unspecified);
		Log.d(LOG_TAG, "Find modified since: - " + since);

		// MODIFIED is compared as text, which orders ISO timestamps correctly; only user-created
		// articles with a real category qualify, oldest change first.
		String selection = COL_MODIFIED + " > ? AND " + COL_ORIGIN + " = ? AND " + COL_CATEGORY + " IS NOT NULL AND " + COL_CATEGORY + " != ?";
		String[] selectionArgs = { since, Article.Origin.USER.name(), unspecified };
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, COLS,
				selection, selectionArgs, null, null, COL_MODIFIED);

		List<Article> articles = new ArrayList<Article>();

		try {
			while (cursor != null && cursor.moveToNext()) {
				Article a = mapSingleArticle(cursor, context);
				articles.add(a);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d(LOG_TAG, "Found " + articles.size() + " articles");
		return articles;
	}

	/**
	 * Find an article by id
	 */
	private Article findById(String id) {

		String selection = COL_ID + " = ? ";
		String[] selectionArgs = { String.valueOf(id) };

		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, COLS,
				selection, selectionArgs, null, null, null);

		try {
			if (cursor != null && cursor.moveToNext()) {
				return mapSingleArticle(cursor, context);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Find articles whose title contains the given pattern
	 */
	public List<Article> findByPattern(String pattern) {

		Log.d(LOG_TAG, "Find article: - " + pattern);

		String selection = COL_TITLE + " LIKE ? ";
		// Matches the pattern anywhere in the title; % and _ typed by the user act as LIKE
		// wildcards. Most used articles come first, ties by title.
		String[] selectionArgs = { "%" + pattern + "%" };

		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, COLS,
				selection, selectionArgs, null, null, COL_USAGE + " DESC, " + COL_TITLE);

		List<Article> articles = new ArrayList<Article>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				Article a = mapSingleArticle(cursor, context);
				articles.add(a);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d(LOG_TAG, "Found " + articles.size() + " articles");
		return articles;
	}

	/**
	 * Find all articles with favourite flag true
	 */
	public List<Article> findFavourites() {

		String selection = COL_FAVOURITE + " = ? ";
		// Boolean flags are stored as 1 or 0, so "1" selects favourites.
		String[] selectionArgs = { "1" };

		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE_NAME, COLS,
				selection, selectionArgs, null, null, COL_USAGE + " DESC, " + COL_TITLE);

		List<Article> articles = new ArrayList<Article>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				Article a = mapSingleArticle(cursor, context);
				articles.add(a);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Log.d(LOG_TAG, "Found " + articles.size() + " favourite articles");
		return articles;
	}

	/**
	 * Map single row from result set to an article
	 * 
	 * @param cursor
	 *            iterator over resultset
	 * @return Article
	 */
	public static Article mapSingleArticle(Cursor cursor, Context context) {
		String name = cursor.getString(cursor.getColumnIndex(COL_TITLE));
		String cat = cursor.getString(cursor.getColumnIndex(COL_CATEGORY));
		String localId = cursor.getString(cursor.getColumnIndex(COL_ID));
		// Unit.valueOf and Origin.valueOf throw if the stored name does not match an enum
		// constant.
		Unit unit = Unit.valueOf(cursor.getString(cursor
				.getColumnIndex(COL_UNIT)));
		String modified = cursor.getString(cursor
				.getColumnIndex(COL_MODIFIED));
		String origin = cursor.getString(cursor
				.getColumnIndex(COL_ORIGIN));
		int usage = cursor.getInt(cursor.getColumnIndex(COL_USAGE));

		// Any nonzero value counts as favourite.
		boolean favourite = cursor.getInt(cursor.getColumnIndex(COL_FAVOURITE)) == 0 ? false : true;

		Article a = new Article(name);
		a.setId(localId);
		a.setOrigin(Article.Origin.valueOf(origin));
		a.setModified(modified);
		a.setUnit(unit);
		a.setUsage(usage);
		a.setFavourite(favourite);

		// A null or empty category is reported to Mint and replaced with the unspecified category,
		// so mapped articles never carry a null category.
		if (!Util.isEmpty(cat)) {
			a.setCategory(new Category(cat));
		} else {
			Mint.logEvent("Empty category error. Category is " + cat
					+ ", length is " + (cat == null ? 0 : cat.length())
					+ ". Article " + a);

			a.setCategory(Category.unspecified(context));
		}

		return a;
	}

	/**
	 * Side effect: an article without a unit is set to PCS before its row is built.
	 */
	private ContentValues createContentValues(Article article, Article oldArticle) {
		ContentValues cv = new ContentValues();
		cv.put(COL_TITLE, article.getTitle());
		cv.put(COL_MODIFIED, Util.nowAsISO());
		cv.put(COL_ID, article.getId());
		cv.put(COL_FAVOURITE, article.isFavourite());

		if (article.getUnit() == null) {
			article.setUnit(Unit.PCS);
		}

		cv.put(COL_UNIT, article.getUnit().name());

		// A null category leaves the column out, so an update keeps the stored value.
		if (article.getCategory() != null) {
			cv.put(COL_CATEGORY, article.getCategory().getTitle());
		}

		if (oldArticle != null) {
			boolean isChangedTitle = !article.getTitle().equals(
					oldArticle.getTitle());
			boolean isChangedUnit = !(article.getUnit() == oldArticle
					.getUnit());
			boolean isChangedCategory = !article.getCategory().equals(
					oldArticle.getCategory());

			// when only the unit changed, keep the previous modification time
			if (!isChangedTitle && !isChangedCategory && isChangedUnit) {
				cv.remove(COL_MODIFIED);
			}
		}
		return cv;
	}
}
