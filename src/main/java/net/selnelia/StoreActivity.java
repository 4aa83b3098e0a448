/*
 * Lists the saved stores and opens SortActivity either for the tapped store or, from the add
 * action, with store id -1. The list is built in onResume rather than onCreate, so stores saved or
 * deleted in SortActivity show up when the user returns.
 */
package net.selnelia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import net.selnelia.domain.Store;

public class StoreActivity extends BaseActivity {

	private ListView storeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		storeList = (ListView) findViewById(R.id.storeList);
		// Shown in place of the list when the adapter has no items.
		storeList.setEmptyView(findViewById(R.id.emptyItemList));

		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                Store store = (Store) parentView.getItemAtPosition(position);
                launchSortActivity(store.getId());
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Passing false leaves out rows with ID 0 or below, so the -1 passed by the add action
		// never matches a listed store.
		List<Store> stores = getStoreDAO().findAll(false);

        ArrayAdapter<Store> storeAdapter = new StoreAdapter(this, stores);
        storeList.setAdapter(storeAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.actionAdd:
                launchSortActivity(-1);
                handled = true;
                break;
		}
		// Menu items not handled here go on to BaseActivity's handling.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    private void launchSortActivity(long storeId) {
        Intent i = new Intent(getApplicationContext(), SortActivity.class);
        // The id travels as a long extra under IntentKey.STORE_ID.
        i.putExtra(IntentKey.STORE_ID, storeId);
        startActivity(i);
    }
}
