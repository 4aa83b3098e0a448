package net.selnelia.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A store with its own order of categories. Stores are equal when their ids are; toString gives
 * the name, as the store picker shows it.
 */
public class Store {

    private long id;
    private String name;
    private String modified;
    private List<Category> categories = new ArrayList<Category>();

    public static Store withId(long id) {
        Store store = new Store();
        store.id = id;
        return store;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Store && ((Store) obj).id == id;
    }

    @Override
    public String toString() {
        return name;
    }
}
