/*
 * Shows an edit screen for the article that NoteActivity hands over, with spinners for quantity,
 * unit and category and buttons to save, cancel or delete. Each spinner listener writes the picked
 * value into the static TMP_ARTICLE, and save copies the values that differ onto mNoteItem before
 * writing it through ArticleDAO. The favourite menu action writes to the database at once, while
 * delete asks for confirmation first. The quantity spinner is built before the unit spinner
 * because the unit listener swaps the quantity list when the unit changes.
 */
package net.selnelia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.selnelia.domain.Article;
import net.selnelia.domain.Category;
import net.selnelia.domain.DirtyObject;

/**
 * Activity for item details
 * 
 * @see BaseActivity
 * 
 */
public class ArticleActivity extends BaseActivity {

	/**
	 * Tag for debug log output from this screen.
	 */
	private static final String LOG_TAG = "ArticleActivity";
	/**
	 * Template Article object holding the values chosen on the edit form. It
	 * is compared to the edited article before persisting.
	 */
	private static final Article TMP_ARTICLE = new Article();

	/** Article being edited */
	private Article mNoteItem;

	/**
	 * Categories of the current note's store, loaded once in onCreate; the category spinner
	 * positions index straight into this list.
	 */
	private List<Category> mCategories;
	/**
	 * Kept as a field so the unit listener can turn a spinner position back into a Unit.
	 */
	private ArrayAdapter<Unit> unitAdapter;

	/**
	 * Quantity label meaning "no quantity"; save stores null instead of this text.
	 */
	private static final String NO_QUANTITY = "-";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getAppActionBar().setDisplayHomeAsUpEnabled(true);
		getAppActionBar().setTitle(R.string.edit_article);
		getAppActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_article);

		// The article is edited in place: save and the favourite toggle change this object
		// directly before persisting it.
		mNoteItem = NoteActivity.getEditItem();
		mCategories = getStoreDAO().findAllCategories(
				NoteActivity.getCurrentNote().getStoreId());
		// The quantity spinner must exist before initUnitSpinner, whose listener replaces its
		// adapter whenever the unit changes.
		Spinner mQtySpinner = createQtySpinner();

		initUnitSpinner(mQtySpinner);
		initCategorySpinner();

		TextView title = (TextView) findViewById(R.id.articleTitle);
		title.setText(mNoteItem.getTitle());

		Button saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(mNoteItem);
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showConfirmDelete();
			}
		});
		// Articles of SYSTEM origin cannot be deleted from this screen, so the button is hidden;
		// user articles keep it.
		if (mNoteItem.getOrigin() == Article.Origin.SYSTEM) {
			deleteButton.setVisibility(View.GONE);
		}
	}

	private void initUnitSpinner(final Spinner mQtySpinner) {
		Spinner mUnitSpinner = (Spinner) findViewById(R.id.unit);

		// The unit spinner rows show Unit labels from createUnitAdapter rather than toString.
		unitAdapter = createUnitAdapter(
				Unit.availableUnits(getApplicationContext()));

		mUnitSpinner.setAdapter(unitAdapter);
		// Preselects the stored unit; getPosition finds it by equals, which for enum constants
		// means identity.
		mUnitSpinner.setSelection(unitAdapter.getPosition(mNoteItem.getUnit()));
		// The quantity spinner starts with the saved unit's labels.
		TMP_ARTICLE.setUnit(mNoteItem.getUnit());

		mUnitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(LOG_TAG, "onitemselected");
				Unit unit = unitAdapter.getItem(position);
				Unit shownUnit = TMP_ARTICLE.getUnit();
				TMP_ARTICLE.setUnit(unit);

				// Units are enum constants (see Unit.valueOf in ArticleDAO), so identity
				// comparison is enough. Only a unit that differs from the last chosen one gets a
				// fresh quantity list.
				if (shownUnit != unit) {
					mQtySpinner.setAdapter(createQuantityAdapter(unit));
					// After the list changes, the article's saved quantity is looked up again by
					// its text label in the new unit's labels.
					mQtySpinner.setSelection(((ArrayAdapter<String>)mQtySpinner.getAdapter()).getPosition(String.valueOf(mNoteItem.getQuantity())));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.note_item, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem favAction = menu.findItem(R.id.action_fav);
		// Only the favourite icon is set here; otherwise the menu keeps the icon from the menu
		// resource.
		if (mNoteItem.isFavourite()) {
			favAction.setIcon(R.drawable.ic_action_fav);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// on back, just finish the activity
		case android.R.id.home:
			finish();
			break;
		// Flips the flag and writes it at once, independent of the Save button; the note screen is
		// told to reload its favourites.
		case R.id.action_fav:
			if (mNoteItem.isFavourite()) {
				mNoteItem.setFavourite(false);
			} else {
				mNoteItem.setFavourite(true);
			}
			getArticleDAO().update(mNoteItem);
			// Rebuilding the menu calls onPrepareOptionsMenu again, so the icon follows the new
			// flag.
			invalidateOptionsMenu();
			NoteActivity.setRefreshFavouritesNeeded(true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * override animation
	 */
	@Override
	public void finish() {
		// Plays the slide-out animation on every exit path, since save, cancel, delete and the
		// home button all call finish.
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
	}

	private void initCategorySpinner() {
		Spinner mCategorySpinner = (Spinner) findViewById(R.id.category);
		ArrayAdapter<Category> categoryAdapter = createCategoryAdapter();
		mCategorySpinner.setAdapter(categoryAdapter);
		// indexOf uses Category.equals to find the stored category among the store's categories.
		int position = mCategories.indexOf(mNoteItem.getCategory());
		mCategorySpinner.setSelection(position);
		mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions match mCategories because the adapter is built over that same list.
				Category newCategory = mCategories.get(position);
				TMP_ARTICLE.setCategory(newCategory);
				@SuppressWarnings("unchecked")
				ArrayAdapter<Category> adapter = (ArrayAdapter<Category>) parent
						.getAdapter();
				// Redraws the rows so the checked dropdown rows follow the new selection.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private Spinner createQtySpinner() {

		Spinner mQtySpinner = (Spinner) findViewById(R.id.qty);

		// The listener is attached before the adapter so each selection, including the initial
		// one, is recorded in TMP_ARTICLE, which save reads.
		mQtySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String qty = (String) parent.getItemAtPosition(position);
				TMP_ARTICLE.setQuantity(qty);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		mQtySpinner.setAdapter(createQuantityAdapter(mNoteItem.getUnit()));
		// Selects the saved quantity by its label without animating; the list comes from the
		// article's stored unit.
		mQtySpinner.setSelection(((ArrayAdapter<String>)mQtySpinner.getAdapter()).getPosition(String.valueOf(mNoteItem.getQuantity())), false);
		return mQtySpinner;
	}

	private ArrayAdapter<Category> createCategoryAdapter() {

		// Both views show the category title; the dropdown uses a checked-list row layout while
		// the closed spinner uses R.layout.spinner.
		ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(
				this, R.layout.spinner, mCategories) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(R.layout.spinner, parent,
							false);
				}
				TextView title = (TextView) convertView
						.findViewById(android.R.id.text1);
				Category category = getItem(position);
				title.setText(category.getTitle());
				return convertView;
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							android.R.layout.simple_list_item_checked, parent,
							false);
				}

				TextView textView = (TextView) convertView
						.findViewById(android.R.id.text1);
				Category cat = getItem(position);
				textView.setText(cat.getTitle());
				return convertView;
			}
		};
		return categoryAdapter;
	}

	/**
	 * Save any changes made (category, quantity or unit)
	 */
	void save(Article noteItem) {

		// Quantity changes are taken over from TMP_ARTICLE by string comparison.
		if (!TMP_ARTICLE.getQuantity().equals(mNoteItem.getQuantity()))
			mNoteItem.setQuantity(TMP_ARTICLE.getQuantity());

		// Picking the "-" label clears the quantity: for example a selection of "-" is first
		// copied, then replaced with null.
		if (TMP_ARTICLE.getQuantity().equals(NO_QUANTITY))
			mNoteItem.setQuantity(null);

		// Categories are compared with equals, units by identity, so only real changes are copied.
		if (!TMP_ARTICLE.getCategory().equals(mNoteItem.getCategory())) {
			mNoteItem.setCategory(TMP_ARTICLE.getCategory());
		}

		if (TMP_ARTICLE.getUnit() != mNoteItem.getUnit()) {
			mNoteItem.setUnit(TMP_ARTICLE.getUnit());
		}

		// The current note is marked UPDATED before the write is attempted.
		NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);

		try {
			// noteItem is mNoteItem here, so the update writes the values copied just above;
			// ArticleDAO.update refreshes MODIFIED unless only the unit changed.
			getArticleDAO().update(noteItem);
		} catch (SQLiteConstraintException e) {
			// A constraint violation means an article with the same title and category already
			// exists; the user sees a toast and the screen still closes.
			String msg = getResources().getString(R.string.article_exists,
					noteItem.getTitle(), noteItem.getCategory().getTitle());
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
			Log.d(LOG_TAG, "Article already exists");
		}

		// The note screen reloads on return even when the write failed.
		NoteActivity.setRefreshNeeded(true);

		finish();
	}

	private ArrayAdapter<String> createQuantityAdapter(Unit unit) {
		// The quantity choices depend on the unit, so a new adapter is built for each unit.
		ArrayAdapter<String> qtyAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner, unit.getQuantityLabels(getApplicationContext()));
		qtyAdapter
				.setDropDownViewResource(R.layout.spinner_item);
		return qtyAdapter;
	}

	private ArrayAdapter<Unit> createUnitAdapter(List<Unit> units) {
		// Both the closed view and the dropdown rows show unit.getLabel(), each inflated from its
		// own layout.
		ArrayAdapter<Unit> unitAdapter = new ArrayAdapter<Unit>(
				this, R.layout.spinner_item, units) {

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							R.layout.spinner_item, parent,
							false);
				}
				Unit unit = getItem(position);
				TextView title = (TextView) convertView
						.findViewById(android.R.id.text1);
				title.setText(unit.getLabel());
				return convertView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(R.layout.spinner, parent,
							false);
				}
				Unit unit = getItem(position);
				TextView title = (TextView) convertView
						.findViewById(android.R.id.text1);
				title.setText(unit.getLabel());
				return convertView;
			}
		};
		return unitAdapter;
	}

	/**
	 * Dialog to confirm deletion of article
	 */
	private void showConfirmDelete() {
		// The dialog title and message both name the article about to be deleted.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(mNoteItem.getTitle());

		String msg = this.getResources().getString(
				R.string.delete_article_msg, mNoteItem.getTitle());
		alert.setMessage(msg);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// On OK the row is deleted by id, the article is removed from the current
						// note, and the screen closes.
						getArticleDAO().delete(mNoteItem.getId());
						NoteActivity.getCurrentNote().remove(mNoteItem);
						finish();
					}
				});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel only closes the dialog and leaves the article untouched.
						dialog.dismiss();
					}
				});

		alert.show();

	}
}
