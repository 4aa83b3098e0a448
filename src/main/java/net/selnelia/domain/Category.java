/*
 * Represents an item category with a display title and an optional sort order. Equality and
 * hashing use only the title, while ordering uses only the sort order, which defaults to
 * Integer.MIN_VALUE so a category built without one sorts ahead of any category given an explicit
 * order.
 */
package net.selnelia.domain;

import android.content.Context;

import net.selnelia.R;

public class Category implements Comparable<Category> {

    /**
     * Takes its title from the category_unspecified string resource and keeps the default lowest
     * sort order.
     */
    public static Category unspecified(Context ctx) {
        return new Category(ctx.getResources().getString(R.string.category_unspecified));
    }

    private String title;
    private Integer sortOrder = Integer.MIN_VALUE;

    public Category(String title) {
        this.title = title;
    }

    public Category(String title, Integer sortOrder) {
        this(title);
        this.sortOrder = sortOrder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only the title, matching equals; a null title gives 31 * 1 + 0 = 31.
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Category))
            return false;
        Category other = (Category) obj;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        return true;
    }


    @Override
    public String toString() {
        return title + ", " + sortOrder;
    }

    @Override
    public int compareTo(Category another) {
        // Compares by sort order alone, so two categories with different titles but equal order
        // compare as 0; a null order passed to the two-argument constructor throws here when
        // unboxed.
        Integer thisOrder = Math.min(Integer.MAX_VALUE, sortOrder);
        Integer anotherOrder = Math.min(Integer.MAX_VALUE, another.sortOrder);
        return thisOrder.compareTo(anotherOrder);
    }
}
