/*
 * Data access contract for stores and their ordered categories; StoreDAOImpl backs it with SQLite.
 */
package net.selnelia;

import java.util.List;

import net.selnelia.domain.Category;
import net.selnelia.domain.Store;

public interface StoreDAO {
    List<Store> findAll(boolean all);
    Category findCategory(String title, Long storeId);
    List<Category> findAllCategories(long storeId);
    Store findById(long storeId);
    void delete(long id);
    long save(Store store);
}
