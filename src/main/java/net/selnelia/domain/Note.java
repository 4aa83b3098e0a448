/*
 * Holds a note's id, title, store id, modification stamp and items, kept in a synchronized TreeSet
 * so iteration follows NoteItem ordering by category order, then title. Setting the title or
 * store, and adding, removing or checking an item, notify an optional listener, but setItems does
 * not. Removed items collect in a trash set until clearDirtyStatus empties it, and the note's own
 * status is merged through DirtyStatus.determine. The listener, status and trash are transient, so
 * Java serialization leaves them out.
 */
package net.selnelia.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.selnelia.Util;

public class Note implements DirtyObject {
    private transient OnNoteChangeListener onNoteChangeListener;
    private transient DirtyStatus dirtyStatus;
    /**
     * Filled only by successful remove calls and emptied by clearDirtyStatus; getAllDirtyItems
     * lists these first.
     */
    private transient Set<NoteItem> trash = new HashSet<NoteItem>();

    private String id;
    /**
     * Starts at -1L until setStoreId assigns another value.
     */
    private Long storeId = -1L;
    private String title;
    private String modified;
    /**
     * The TreeSet locates and deduplicates by NoteItem.compareTo, so an item equal in category
     * order and title to one already held is not added, and an item with no category throws on
     * insertion.
     */
    private Set<NoteItem> items = Collections.synchronizedSet(new TreeSet<NoteItem>());

    private Note() {

    }

    private Note(String id) {
        this.id = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public interface OnNoteChangeListener {
        void onTitleChanged(String title);
        void onItemCheckChanged(NoteItem item);
        void onItemAdded(NoteItem item);
        void onItemRemoved(NoteItem item);
        void onStoreChanged(Long storeId);
    }

    /**
     * Leaves the id null, whereas withId sets it at construction.
     */
    public static Note create() {
        return new Note();
    }

    public static Note withId(String id) {
        return new Note(id);
    }

    /**
     * Holds a single listener: a new one replaces the previous one, and null stops notifications.
     */
    public void setOnNoteChangeListener(OnNoteChangeListener onItemChangeListener) {
        this.onNoteChangeListener = onItemChangeListener;
    }

    /**
     * Items arrive grouped by category. A header starts a new section when the category title is
     * not the current section's header. A section is flushed when the next one starts, or after
     * the last item. An empty note yields "". Example: "\nFruit\n - Apple     2 kg\n".
     */
    public String asPlainText(Context ctx) {
        StringBuilder mainBuilder = new StringBuilder();
        StringBuilder subBuilder = new StringBuilder();
        for (Iterator<NoteItem> iterator = items.iterator(); iterator.hasNext();) {
            NoteItem ni = iterator.next();

            Category cat = ni.getCategory();
            // indexOf returns 0 only when the current section starts with this category's header,
            // so a new header is written only when the category title changes between consecutive
            // items.
            if (subBuilder.indexOf("\n" + cat.getTitle() + "\n") != 0) {
                if (subBuilder.length() > 0) {
                    mainBuilder.append(subBuilder);
                    subBuilder.setLength(0);
                }
                subBuilder.append("\n");
                subBuilder.append(cat.getTitle());
                subBuilder.append("\n");
            }

            subBuilder.append(" - ");
            subBuilder.append(ni.getTitle());
            // Only Article items carry a quantity, which is followed by the unit's short label
            // resource, so an Apple with quantity 2 adds "     2 kg" when that label is kg.
            if (ni instanceof Article) {
                Article art = (Article) ni;
                if (!Util.isEmpty(art.getQuantity())) {
                    subBuilder.append("     ");
                    subBuilder.append(art.getQuantity());
                    subBuilder.append(" ");
                    subBuilder.append(ctx.getString(art.getUnit().getLabelShort()));
                }
            }
            subBuilder.append("\n");
            // Flushes the last section here, because no later category change will do it.
            if (!iterator.hasNext()) {
                mainBuilder.append(subBuilder);
            }
        }

        return mainBuilder.toString();
    }

    /**
     * Notifies the listener even when the id is unchanged.
     */
    public void setStoreId(Long storeId) {
        this.storeId = storeId;
        if (onNoteChangeListener!= null){
            onNoteChangeListener.onStoreChanged(storeId);
        }
    }

    public Long getStoreId() {
        return storeId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Joins item titles in set order, each followed by a space, so Milk and Eggs in one category
     * give "Eggs Milk ".
     */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        for (NoteItem item: getAllItems()) {
            sb.append(item.getTitle());
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Checks a copied list, so membership uses NoteItem.equals (category title and item title)
     * instead of TreeSet comparison.
     */
    public boolean contains(NoteItem item) {
        return getAllItems().contains(item);
    }

    public void setTitle(String title) {
        this.title = title;
        if (onNoteChangeListener != null) {
            onNoteChangeListener.onTitleChanged(title);
        }

    }

    public void addItem(NoteItem item) {
        items.add(item);
        if (onNoteChangeListener != null) {
            onNoteChangeListener.onItemAdded(item);
        }

    }

    /**
     * Replaces the contents without moving old items to trash and without notifying the listener;
     * entries that compare equal collapse into one.
     */
    public void setItems(Collection<NoteItem> items) {
        this.items.clear();
        this.items.addAll(items);

    }

    /**
     * Only an item actually removed goes to trash and is reported to the listener.
     */
    public void remove(NoteItem item) {
        boolean removed = items.remove(item);
        if (removed) {
            trash.add(item);
            if (onNoteChangeListener != null) {
                onNoteChangeListener.onItemRemoved(item);
            }

        }
    }

    public String getModified() {
        return modified;
    }

    /**
     * Returns a snapshot copy, so changing the list leaves the note's items untouched.
     */
    public List<NoteItem> getAllItems() {
        return new ArrayList<NoteItem>(items);
    }

    /**
     * Lists trash first, then live items whose own status is set; each item must implement
     * DirtyObject for the cast to succeed.
     */
    private List<NoteItem> getAllDirtyItems() {
        List<NoteItem> dirtyItems = new ArrayList<NoteItem>(trash);
        for (NoteItem item: items) {
            if(((DirtyObject)item).getDirtyStatus() != null) {
                dirtyItems.add(item);
            }
        }
        return dirtyItems;
    }

    /**
     * Passing null makes determine return null, so the note becomes clean; the items' own statuses
     * are left as they are.
     */
    public void clearDirtyStatus() {
        trash.clear();
        setDirtyStatus(null);
    }

    /**
     * Sorted by NoteItem ordering, the same order that getCheckedItems gets from iterating the
     * set.
     */
    public List<NoteItem> getUnCheckedItems() {
        List<NoteItem> unCheckedItems = new ArrayList<NoteItem>();
        for (NoteItem noteItem : items) {
            if (!noteItem.isChecked()) {
                unCheckedItems.add(noteItem);
            }
        }
        Collections.sort(unCheckedItems);
        return unCheckedItems;
    }

    public List<NoteItem> getCheckedItems() {
        List<NoteItem> checkedItems = new ArrayList<NoteItem>();
        for (NoteItem noteItem : items) {
            if (noteItem.isChecked()) {
                checkedItems.add(noteItem);
            }
        }
        return checkedItems;
    }

    public int getNumItems() {
        return items.size();
    }

    public boolean isEmpty() {
        return getNumItems() < 1;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Only an Article can be checked through the note, and the listener is notified even if the
     * checked state is unchanged.
     */
    public void checkItem(Article article, boolean check) {
        article.setChecked(check);
        if (onNoteChangeListener != null) {
            onNoteChangeListener.onItemCheckChanged(article);
        }

    }

    @Override
    public void setDirtyStatus(DirtyStatus ds) {
        // Merges rather than assigns: once DELETED, a later UPDATED leaves it DELETED, and only
        // null resets it.
        this.dirtyStatus = DirtyStatus.determine(this.dirtyStatus, ds);
    }

    @Override
    public DirtyStatus getDirtyStatus() {
        return this.dirtyStatus;
    }

    public boolean isDirty() {
        return this.dirtyStatus != null;
    }
}
