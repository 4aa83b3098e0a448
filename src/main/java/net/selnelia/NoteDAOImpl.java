/*
 * Stores notes and their items in SQLite through one shared instance that gets its database from
 * MainDBHelper. Reads map NOTE rows into Note objects, then fill each note's items from a join of
 * NOTE_ITEM and ARTICLE, ordered by the store's category sort order. saveNote tries an insert
 * first and, when the ID already exists, falls back to an update plus an item rewrite, all in one
 * transaction. mergeNotes moves items between notes, deletes the sources and touches the target in
 * one transaction, while deleteLater only marks a note DELETED instead of removing it.
 */
package net.selnelia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.selnelia.domain.Article;
import net.selnelia.domain.Category;
import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;
import net.selnelia.domain.NoteItem;

public class NoteDAOImpl implements NoteDAO {

    private static final String LOG_TAG = "NoteDAOImpl";

    private MainDBHelper dbHelper;
    /**
     * Created lazily by getInstance; the constructor is private, so every caller shares this one
     * object and its dbHelper.
     */
    private static NoteDAOImpl instance;

    public static final String NOTE_TABLE_NAME = "NOTE";
    public static final String NOTE_COL_ID = "ID";
    public static final String NOTE_COL_TITLE = "TITLE";
    public static final String NOTE_COL_MODIFIED = "MODIFIED";
    public static final String NOTE_COL_STORE = "STORE_ID";
    public static final String NOTE_COL_DIRTY_STATUS = "DIRTY_STATUS";

    public static final String NOTE_ITEM_TABLE_NAME = "NOTE_ITEM";
    public static final String NOTE_ITEM_COL_NOTE_ID = "NOTE_ID";
    public static final String NOTE_ITEM_COL_ID = "ITEM_ID";
    public static final String NOTE_ITEM_COL_CHECKED = "CHECKED";
    public static final String NOTE_ITEM_COL_QUANTITY = "QUANTITY";

    public static final String CAT_TABLE_NAME = "CATEGORY";
    public static final String CAT_COL_TITLE = "TITLE";

    /**
     * Shared by findAllNotes and findNoteById so that mapSingleNote finds every column it reads by
     * name.
     */
    public static final String[] SELECTED_COLS = {NOTE_COL_ID,
                                                  NOTE_COL_TITLE,
                                                  NOTE_COL_MODIFIED,
                                                  NOTE_COL_STORE,
                                                  NOTE_COL_DIRTY_STATUS };

    /**
     * Builds the DAO on the first call only; later calls return the cached instance and ignore
     * their context argument.
     */
    public static NoteDAOImpl getInstance(Context context) {
        if (instance == null) {
            instance = new NoteDAOImpl(context);
        }
        return instance;
    }

    private NoteDAOImpl(Context context) {
        dbHelper = MainDBHelper.getInstance(context);
    }

    @Override
    public List<Note> findAllNotes(DirtyObject.DirtyStatus status) {
        String where;
        String[] args;
        if (status == null) {
            where = NOTE_COL_DIRTY_STATUS + " IS NULL";
            args = null;
        } else {
            where = NOTE_COL_DIRTY_STATUS + " = ? ";
            args = new String[] { status.name() };
        }
        // Ordering uses the MODIFIED text as stored, which insertNote, updateNote, deleteLater and
        // touchNote fill from Util.nowAsISO.
        final String orderBy = NOTE_COL_MODIFIED + " DESC";
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.query( NOTE_TABLE_NAME, SELECTED_COLS, where, args, null, null, orderBy );
        List<Note> notes = new ArrayList<Note>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Note note = mapSingleNote(cursor);
                    // Each listed note gets at most three items as a preview; findNumTotalItems
                    // gives the full count for a note.
                    findItemsByNote(note, 3);
                    notes.add(note);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Reads columns by name, so the cursor must contain all four, as SELECTED_COLS does;
     * DIRTY_STATUS is selected but not mapped onto the note.
     */
    public static Note mapSingleNote(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex(NOTE_COL_ID));
        String title = cursor.getString(cursor.getColumnIndex(NOTE_COL_TITLE));
        String modified = cursor.getString(cursor.getColumnIndex(NOTE_COL_MODIFIED));
        long storeId = cursor.getLong(cursor.getColumnIndex(NOTE_COL_STORE));
        Note note = Note.withId(id);
        note.setTitle(title);
        note.setModified(modified);
        note.setStoreId(storeId);
        return note;
    }

    @Override
    public Note findNoteById(String id, Integer maxLimit ) {
        String where = NOTE_COL_ID + " = ? ";
        String[] args = { String.valueOf(id) };
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.query( NOTE_TABLE_NAME, SELECTED_COLS, where, args, null, null, null );
        try {
            if (cursor != null) {
                // Only the first matching row is used.
                if (cursor.moveToNext()) {
                    Note note = mapSingleNote(cursor);
                    note = findItemsByNote(note, maxLimit);
                    Log.d(LOG_TAG, "Found note with " + note.getNumItems() + " items. Maxlimit: " + (maxLimit!=null));
                    return note;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public int findNumTotalItems(String noteId) {
        String sql = "SELECT count(*) as total FROM " + NOTE_ITEM_TABLE_NAME + " WHERE " + NOTE_ITEM_COL_NOTE_ID + "=?" ;
        String[] args = { String.valueOf(noteId) };
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return cursor.getInt(cursor.getColumnIndex("total"));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the cursor is null or empty, since count(*) itself returns one row.
        return 0;
    }

    /**
     * Replaces the note's items with the join result and returns the same note object. The two
     * bound arguments follow the placeholder order: store ID for the join condition first, note ID
     * for the WHERE clause second.
     */
    private Note findItemsByNote(Note note, Integer maxLimit) {
        // The LEFT OUTER JOIN keeps articles whose category has no STORE_CATEGORY row for the
        // note's store; for them SORT_ORDER is NULL.
        String sql = "SELECT ni." + NOTE_ITEM_COL_ID + ", i.TITLE, i.CATEGORY, i.ORIGIN, ni."+NOTE_ITEM_COL_CHECKED + ", ni." + NOTE_ITEM_COL_QUANTITY+ ", i.UNIT, i.FAVORITE"
                + ", sc.SORT_ORDER"
                + " FROM " + NOTE_ITEM_TABLE_NAME + " ni, ARTICLE i LEFT OUTER JOIN STORE_CATEGORY sc ON i.CATEGORY=sc.CATEGORY AND sc.store_id=?"
                + " WHERE ni." + NOTE_ITEM_COL_NOTE_ID + "=?" + " AND i.ID= ni." + NOTE_ITEM_COL_ID
                + " ORDER BY sc.SORT_ORDER";
        // LIMIT applies after ORDER BY, and SQLite sorts NULL before any number in ascending
        // order, so with a limit of 3 unsorted categories are taken before sorted ones.
        if (maxLimit != null) {
            sql = sql.concat(" LIMIT " + maxLimit.toString());
        }
        String[] args = { String.valueOf(note.getStoreId()), String.valueOf(note.getId()) };
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.rawQuery(sql, args);

        // A HashSet does not keep the SQL row order, and rows whose items are equal by NoteItem's
        // equals collapse into one entry.
        Set<NoteItem> items = new HashSet<NoteItem>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String itemId = cursor.getString(cursor.getColumnIndex(NOTE_ITEM_COL_ID));
                    String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                    String cat = cursor.getString(cursor.getColumnIndex("CATEGORY"));
                    Article.Origin origin = Article.Origin.valueOf(cursor.getString(cursor.getColumnIndex("ORIGIN")));
                    int checked = cursor.getInt(cursor.getColumnIndex(NOTE_ITEM_COL_CHECKED));
                    String quantity = cursor.getString(cursor.getColumnIndex(NOTE_ITEM_COL_QUANTITY));
                    int sort = cursor.getInt(cursor.getColumnIndex("SORT_ORDER"));
                    Unit unit = Unit.valueOf(cursor.getString(cursor.getColumnIndex("UNIT")));
                    int favourite = cursor.getInt(cursor.getColumnIndex("FAVORITE"));

                    Article article = new Article(title);
                    article.setId(itemId);
                    article.setNoteId(note.getId());
                    article.setUnit(unit);
                    article.setOrigin(origin);
                    // getInt returns 0 for a NULL SORT_ORDER: a category that the store does not sort
                    // keeps its title and gets no order.
                    if (sort > 0) {
                        Category category = new Category(cat, sort);
                        article.setCategory(category);
                    } else {
                        article.setCategory(new Category(cat));
                    }
                    article.setQuantity(quantity);
                    // Flags are stored as integers; any non-zero value reads as true.
                    article.setChecked(checked != 0);
                    article.setFavourite(favourite != 0);
                    items.add(article);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        note.setItems(items);
        return note;
    }

    /**
     * insertOrThrow raises SQLiteConstraintException on a duplicate ID, which saveNote uses to
     * detect an existing note.
     */
    private void insertNote(Note note) {
        ContentValues values = createContentValues(note);
        values.put(NOTE_COL_MODIFIED, Util.nowAsISO());
        Log.d(LOG_TAG, "Insert new note");
        SQLiteDatabase db = dbHelper.getDatabase();
        db.insertOrThrow(NOTE_TABLE_NAME, null, values);
    }

    /**
     * MODIFIED is only refreshed for dirty notes; title, store and ID are always rewritten from
     * the object.
     */
    private void updateNote(Note note) {
        ContentValues values = createContentValues(note);
        if (note.isDirty()) {
            values.put(NOTE_COL_MODIFIED, Util.nowAsISO());
        }
        Log.d(LOG_TAG, "Update note");
        SQLiteDatabase db = dbHelper.getDatabase();
        db.update(NOTE_TABLE_NAME, values, NOTE_COL_ID + " = ?", new String[] {note.getId()});
    }

    @Override
    public void saveNote(Note note) {
        SQLiteDatabase db = dbHelper.getDatabase();
        // One transaction covers the note row and every item row, so a failure part way leaves the
        // database as it was.
        db.beginTransaction();
        boolean successful = false;
        try {
            if (note.getId() == null) {     // a note without an ID is new
                String uuid = UUID.randomUUID().toString();
                note.setId(uuid);
                insertNote(note);
                successful = true;
            } else {
                try {
                    insertNote(note);
                    successful = true;
                } catch (SQLiteConstraintException e) {         // Duplicate PK
                    Log.d(LOG_TAG, "Note already exists.");
                    if (note.isDirty()) {
                        Log.d(LOG_TAG, "Note is dirty. Updating...");
                        updateNote(note);
                        deleteNoteItems(note.getId());
                    } else {
                        Log.d(LOG_TAG, "Note is not dirty. No update.");
                    }
                }
            }
            
            // Example: an existing clean note fails the insert and is not dirty, so both tests are
            // false and its stored items stay untouched; an existing dirty note had its items
            // deleted and now gets all current items inserted again.
            if (successful || note.isDirty()) {
                for (NoteItem noteItem : note.getAllItems()) {
                    insertNoteItem(note.getId(), noteItem);
                }
            }
            // Cleared before commit; if a step throws, this is skipped and the transaction rolls
            // back, though a new note keeps the UUID set on it.
            note.clearDirtyStatus();
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful having run, endTransaction rolls back every change
            // made since beginTransaction.
            db.endTransaction();
        }
    }

    private void insertNoteItem(String noteId, NoteItem noteItem) {
        ContentValues values = createContentValues(noteItem);
        values.put(NOTE_ITEM_COL_NOTE_ID, noteId);
        Log.d(LOG_TAG, "Insert new NoteItem " + noteItem);
        SQLiteDatabase db = dbHelper.getDatabase();
        // db.insert returns -1 instead of throwing on a constraint failure, so an item row that
        // cannot be inserted is skipped without stopping the save.
        db.insert(NOTE_ITEM_TABLE_NAME, null, values);
    }

    /**
     * Matches the row by both item ID and note ID, so the same item on another note is not
     * changed; returns the item it was given.
     */
    private NoteItem updateNoteItem(String noteId, NoteItem noteItem) {
        ContentValues values = createContentValues(noteItem);
        Log.d(LOG_TAG, "Update item " + noteItem);
        SQLiteDatabase db = dbHelper.getDatabase();
        db.update(NOTE_ITEM_TABLE_NAME, values, NOTE_ITEM_COL_ID + " = ? AND " + NOTE_ITEM_COL_NOTE_ID + " = ?"
                , new String[]{String.valueOf(noteItem.getId()), String.valueOf(noteId)});
        return noteItem;
    }

    private ContentValues createContentValues(Note note) {
        ContentValues args = new ContentValues();
        args.put(NOTE_COL_ID, note.getId());
        args.put(NOTE_COL_TITLE, note.getTitle());
        args.put(NOTE_COL_STORE, note.getStoreId());
        return args;
    }

    /**
     * QUANTITY is written only for Article items; other NoteItem types leave that column out of
     * the insert or update.
     */
    private ContentValues createContentValues(NoteItem noteItem) {
        ContentValues args = new ContentValues();
        args.put(NOTE_ITEM_COL_ID, noteItem.getId());
        // ContentValues stores the boolean as 1 or 0, which findItemsByNote reads back with a
        // non-zero test.
        args.put(NOTE_ITEM_COL_CHECKED, noteItem.isChecked());
        if (noteItem instanceof Article) {
            args.put(NOTE_ITEM_COL_QUANTITY, ((Article) noteItem).getQuantity());
        }
        return args;
    }

    /**
     * Removes the item from this one note only; the same item on other notes stays.
     */
    private void deleteNoteItem(String noteId, long itemId) {
        Log.d(LOG_TAG, "Delete noteItem " + itemId);
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete(NOTE_ITEM_TABLE_NAME, NOTE_ITEM_COL_ID + "=? AND " + NOTE_ITEM_COL_NOTE_ID + "=?", new String[]{String.valueOf(itemId), noteId});
    }

    /**
     * saveNote calls this after updating a dirty existing note, so the items written next replace
     * the old set.
     */
    private void deleteNoteItems(String noteId) {
        Log.d(LOG_TAG, "Delete all items from note " + noteId);
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete(NOTE_ITEM_TABLE_NAME, NOTE_ITEM_COL_NOTE_ID + "=?", new String[]{noteId});
    }

    @Override
    public void mergeNotes(String targetNoteId, String... noteIds) {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.beginTransaction();
        try {
            moveItems(targetNoteId, noteIds);
            for (String id : noteIds) {
                if (!id.equals(targetNoteId)) {
                    deleteNow(id);
                }
            }
            touchNote(targetNoteId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * For each source note, every item row is rewritten from the source ID to the destination ID,
     * one update per item.
     */
    private void moveItems(String destNoteId, String... sourceNoteIds) {
        Log.d(LOG_TAG, "Move items to note: " + destNoteId);
        // Reused for every item because it only ever holds the destination note ID.
        ContentValues args = new ContentValues();
        for (String id : sourceNoteIds) {
            // A null limit loads every item of the source, so none is left behind by the preview
            // cap.
            Note sourceNote = findNoteById(id, null);
            for (NoteItem noteItem : sourceNote.getAllItems()) {
                try {
                    Log.d(LOG_TAG, "Move " + noteItem + " to " + destNoteId);
                    args.put(NOTE_ITEM_COL_NOTE_ID, destNoteId);
                    SQLiteDatabase db = dbHelper.getDatabase();
                    db.update(NOTE_ITEM_TABLE_NAME, args, NOTE_ITEM_COL_NOTE_ID + " = ? AND " + NOTE_ITEM_COL_ID + "=?"
                            , new String[]{String.valueOf(id), noteItem.getId().toString()});
                } catch (SQLiteConstraintException e) {
                    Log.d(LOG_TAG, "Item exists i target");
                }
            }
        }
        // Reloaded only to log the destination's item count after the moves.
        Note destNote = findNoteById(destNoteId, null);
        Log.d(LOG_TAG, "Targetnote now with items: " + destNote.getNumItems());
    }

    @Override
    public void deleteNow(String id) {
        String where = NOTE_COL_ID + "=?";
        String[] args = { String.valueOf(id) };
        // A null ID issues no delete.
        if (id != null) {
            Log.d(LOG_TAG, "Delete note " + id);
            SQLiteDatabase db = dbHelper.getDatabase();
            db.delete(NOTE_TABLE_NAME, where, args);
        }
    }

    @Override
    public void deleteLater(String id) {
        Log.d(LOG_TAG, "Soft delete note");
        ContentValues args = new ContentValues();
        args.put(NOTE_COL_DIRTY_STATUS, DirtyObject.DirtyStatus.DELETED.name());
        args.put(NOTE_COL_MODIFIED, Util.nowAsISO());
        SQLiteDatabase db = dbHelper.getDatabase();
        db.update(NOTE_TABLE_NAME, args, NOTE_COL_ID + " = ?", new String[]{id});
    }

    /**
     * Sets MODIFIED to the current time, which moves the merged target up in the MODIFIED DESC
     * order of findAllNotes.
     */
    private void touchNote( String id ) {
        Log.d(LOG_TAG, "Touch note");
        ContentValues args = new ContentValues();
        args.put(NOTE_COL_MODIFIED, Util.nowAsISO());
        SQLiteDatabase db = dbHelper.getDatabase();
        db.update(NOTE_TABLE_NAME, args, NOTE_COL_ID + " = ?", new String[]{id});
    }
}
