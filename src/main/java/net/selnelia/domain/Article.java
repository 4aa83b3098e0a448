/*
 * A data holder for the fields an article row carries. Its dirty status is not simply overwritten:
 * each new value is merged with the current one through DirtyStatus.determine.
 */
package net.selnelia.domain;

import net.selnelia.Unit;

/**
 * An item that lives in the article table: a note item with its unit, quantity, usage count,
 * favourite flag and origin.
 */
public class Article extends NoteItem implements DirtyObject {

    public enum Origin {
        USER,
        SYSTEM
    }

    /**
     * Transient, so serialization skips it; null until setDirtyStatus is first called.
     */
    private transient DirtyStatus dirtyStatus;
    /**
     * A new article counts as made by the user unless the origin is set otherwise.
     */
    private Origin origin = Origin.USER;
    private String quantity;
    private Unit unit;
    private int usage;
    private boolean favourite;

    public Article() {
    }

    public Article(String title) {
        super(title);
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    @Override
    public void setDirtyStatus(DirtyStatus status) {
        // Combines the incoming status with the current one instead of replacing it. On the first
        // call the current one is still null.
        this.dirtyStatus = DirtyStatus.determine(this.dirtyStatus, status);
    }

    @Override
    public DirtyStatus getDirtyStatus() {
        return dirtyStatus;
    }
}
