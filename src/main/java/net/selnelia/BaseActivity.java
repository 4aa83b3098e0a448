package net.selnelia;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;

/**
 * Base class for all activities providing methods to change the actionbar
 * 
 * @see AppCompatActivity
 */
public abstract class BaseActivity extends AppCompatActivity {
	
	private static final String LOG_TAG = "BaseActivity";

	/**
	 * Shared by all activities and created lazily by whichever activity asks first. RestService
	 * keeps the application context.
	 */
	static StoreDAO storeDAO;
	static RestService restService;
	static NoteDAO noteDAO;
	static ArticleDAO articleDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));

		// The flag is cleared during the first onCreate. A subclass that checks isFirstTimeUse
		// after super.onCreate therefore always sees false.
		if (isFirstTimeUse()) {
			markUsed();
		}
	}

	/**
	 * Return actionbar from support lib
	 * 
	 * @return ActionBar
	 */
	ActionBar getAppActionBar() {
		return getSupportActionBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Return tracker for analytics
	 * 
	 * @return Tracker
	 */
	Tracker getTracker() {
		return ((SelneLiaApp) getApplication()).getTracker();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Return application storeDAO
	 * 
	 * @return StoreDAO
	 */
	StoreDAO getStoreDAO() {
		if (storeDAO == null) {
			storeDAO = StoreDAOImpl.getInstance(this);
		}
		return storeDAO;
	}

	/**
	 * Return application RestService
	 * 
	 * @return RestService
	 */
	RestService getRestservice() {
		if (restService == null) {
			restService = new RestService(getApplicationContext());
		}
		return restService;
	}

	/**
	 * Return application note DAO
	 * 
	 * @return NoteDAO
	 */
	NoteDAO getNoteDAO() {
		if (noteDAO == null) {
			noteDAO = NoteDAOImpl.getInstance(this);
		}
		return noteDAO;
	}

	/**
	 * Return application article DAO
	 * 
	 * @return ArticleDAO
	 */
	public ArticleDAO getArticleDAO() {
		if (articleDAO == null) {
			articleDAO = ArticleDAO.getInstance(this);
		}
		return articleDAO;
	}

	private void markUsed() {
		SharedPreferences settings = getSharedPreferences(SelneLiaApp.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key is the concrete subclass name, so each activity records its first use
		// separately.
		editor.putBoolean(this.getClass().getName(), false);
		editor.commit();
	}

	/**
	 * Is this the first use of this activity
	 * 
	 * @return true if activity was not used before
	 */
	boolean isFirstTimeUse() {
		SharedPreferences settings = getSharedPreferences(SelneLiaApp.PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean(this.getClass().getName(), true);
	}

	boolean isSignedIn() {
		// A stored userId of 0 means not signed in.
		return Prefs.getLong(getApplicationContext(), Prefs.USER_ID) != 0;
	}
}
