package net.selnelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.selnelia.domain.Article;

/**
 * Performs data migrations that belong to specific database versions.
 */
public class UpgradePostAction {
	private Context context;
	/**
	 * Holds the context from the first call; later calls get the same instance and their context
	 * is not used.
	 */
	private static UpgradePostAction instance;
	private MainDBHelper dbHelper;
	private SQLiteDatabase db;

	private UpgradePostAction(Context context) {
		this.context = context;
		this.dbHelper = MainDBHelper.getInstance(context);
		this.db = dbHelper.getDatabase();
	}

	public static UpgradePostAction getInstance(Context context) {
		if (instance == null) {
			instance = new UpgradePostAction(context);
		}
		return instance;
	}

	/**
	 * Perform the data migration that belongs to the given database version, if any.
	 * @param newDbVersion The database version to migrate the data to
	 */
	public void maybePerformPostAction(int newDbVersion) {
		// Only version 11 has a data migration; every other version is a no-op.
		switch (newDbVersion) {
			case 11:
				toVersion11();
				break;
            default: break;
		}

	}

	/**
	 * Replaces the short client-generated IDs of notes and articles with UUIDs.
	 */
	private void toVersion11() {
		// Both steps select IDs shorter than 10 characters; a UUID string has 36, so migrated rows
		// are not selected again and a rerun touches only leftovers.
		updateNotesWithOldId();
		updateItemsWithOldId();
	}

	private void updateNotesWithOldId() {
		String selection = "length(ID) < 10 ";
		Cursor cursor = db.query("NOTE", new String[]{"ID"},
				selection, null, null, null, null);
		try {
			// Each note has its own transaction: its NOTE row and its NOTE_ITEM references change
			// together or not at all, while notes already done stay committed.
			while (cursor != null && cursor.moveToNext()) {
				// Replace the note's old client generated ID with a UUID
				String newId = UUID.randomUUID().toString();
				String oldId = cursor.getString(cursor.getColumnIndex("ID"));
				db.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					cv.put("ID", newId);
					db.update("NOTE", cv, "ID=?", new String[]{oldId});

					// Replace the references to this note by note_item too
					cv.clear();
					cv.put("NOTE_ID", newId);
					db.update("NOTE_ITEM", cv, "NOTE_ID=?", new String[]{oldId});
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * All matching articles are loaded and the cursor is closed before any update runs.
	 */
	private List<Article> findArticlesWithOldIds() {
		String selection = "length(ID) < 10 ";
		Cursor cursor = db.query("ARTICLE", ArticleDAO.COLS,
		                                    selection, null, null, null, null);
		List<Article> articles = new ArrayList<Article>();
		try {
			while (cursor != null && cursor.moveToNext()) {
				Article article = ArticleDAO.mapSingleArticle(cursor, context);
				articles.add(article);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return articles;
	}

	private void updateItemsWithOldId() {
		List<Article> articles = findArticlesWithOldIds();

		for (Article article : articles) {
			ContentValues cv = new ContentValues();
			String newId = UUID.randomUUID().toString();
			cv.put("ID", newId);

			// As with notes, the ARTICLE row and its NOTE_ITEM references are renamed in one
			// transaction per article.
			db.beginTransaction();
			try {
				db.update("ARTICLE", cv, "ID=?", new String[]{article.getId()});
				// Replace the references to this article by note_item too
				cv.clear();
				cv.put("ITEM_ID", newId);
				db.update("NOTE_ITEM", cv, "ITEM_ID=?", new String[]{article.getId()});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
}
