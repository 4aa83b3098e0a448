package net.selnelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.selnelia.domain.Category;
import net.selnelia.domain.Store;

/**
 * Shows the categories of a store in their order, lets each be moved one place up or down, and
 * saves the order as a store under a name. A saved store (id above 0) can also be deleted.
 */
public class SortActivity extends TipActivity {

	/** -1, the default store, when the intent names none */
	private long storeId;

	private Store store;

	private List<Category> categories;

	private ArrayAdapter<Category> categoryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);

		storeId = getIntent().getLongExtra(IntentKey.STORE_ID, -1);
		store = getStoreDAO().findById(storeId);
		categories = getStoreDAO().findAllCategories(storeId);
		if (storeId > 0) {
			getAppActionBar().setSubtitle(store.getName());
		}

		categoryAdapter = new ArrayAdapter<Category>(this, R.layout.sort_item, categories) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.sort_item, parent, false);
				}
				TextView title = (TextView) convertView.findViewById(R.id.categoryTitle);
				title.setText(getItem(position).getTitle());
				convertView.findViewById(R.id.moveUp).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(position, position - 1);
					}
				});
				convertView.findViewById(R.id.moveDown).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(position, position + 1);
					}
				});
				return convertView;
			}
		};
		ListView categoryList = (ListView) findViewById(R.id.categoryList);
		categoryList.setAdapter(categoryAdapter);
	}

	/**
	 * Swaps two neighbours; a move past either end does nothing.
	 */
	private void move(int from, int to) {
		if (to >= 0 && to < categories.size()) {
			Collections.swap(categories, from, to);
			categoryAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sort, menu);
		// Only a saved store can be deleted; the default store stays.
		menu.findItem(R.id.action_delete).setVisible(storeId > 0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save:
				showSaveDialog();
				return true;
			case R.id.action_delete:
				getStoreDAO().delete(storeId);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks for the store's name, the saved store's own to begin with. StoreDAO.save replaces a
	 * store of the same name.
	 */
	private void showSaveDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.store_name);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		if (storeId > 0) {
			input.setText(store.getName());
		}
		alert.setView(input);
		alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString().trim();
				if (!Util.isEmpty(name)) {
					Store sorted = Store.withId(storeId);
					sorted.setName(name);
					sorted.setCategories(categories);
					getStoreDAO().save(sorted);
					finish();
				}
			}
		});
		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
	}

	@Override
	protected String getTutorialMessage() {
		return getString(R.string.sort_tip);
	}

	@Override
	protected String getTutorialPreferenceKey() {
		return Prefs.SORT_TIP_SHOWN;
	}
}
