/*
 * Represents one entry of a note, with a title, owning note id, modification stamp, checked flag
 * and category. Equality and hashing use the category and the title, and ordering sorts by
 * category order, then title, which is what groups items by category in the note's TreeSet. The
 * checked flag, id, noteId and modified take no part in comparison, equality or hashing.
 */
package net.selnelia.domain;

public class NoteItem implements Comparable<NoteItem> {

     private boolean checked;
     private String id;
     private String noteId;
     private String title;
     private String modified;
     private Category category;

    public NoteItem() {
    }

    public NoteItem(String title) {
        this.title = title;
    }

    public Category getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
    public String getModified() {
        return modified;
    }

    public String getNoteId() {
        return noteId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    public void setCategory(Category category) {
        this.category = category;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    @Override
    public String toString() {
        return title + ", " + category + ", modified: " + modified;
    }

    @Override
    public int compareTo(NoteItem another) {
        // Both items need a category and a title, else a NullPointerException is thrown; titles
        // compare case-sensitively, so "Apple" sorts before "apple" within one category order.
        int compare = category.compareTo(another.getCategory());
        if (compare == 0) {
            compare = title.compareTo(another.getTitle());
        }
        return compare;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null category and a null title the hash is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj)
            return result;
        if (obj == null)
            return false;
        if (!(obj instanceof NoteItem))
            return false;
        NoteItem other = (NoteItem) obj;
        // Category equality compares only titles, so items whose categories share a title but
        // differ in sort order still count as equal.
        if (category == null) {
            if (other.category != null)
                return false;
        } else if (!category.equals(other.category))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        return result;
    }
}
