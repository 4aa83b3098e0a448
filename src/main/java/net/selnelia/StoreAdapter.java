/*
 * Shows each store as one row of the platform's simple text item. ArrayAdapter fills the row with
 * Store.toString, which returns the name.
 */
package net.selnelia;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import net.selnelia.domain.Store;

/**
 * Lists stores by name.
 */
public class StoreAdapter extends ArrayAdapter<Store> {

	public StoreAdapter(Context context, List<Store> stores) {
		super(context, android.R.layout.simple_list_item_1, stores);
	}
}
