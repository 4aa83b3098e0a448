/*
 * Hosts the editing screen for one note, which it loads by id from saved state or the launching
 * intent, or creates when there is no id. It keeps that note in a static field, so fragments and
 * other classes reach it through the static accessors. The screen holds a note fragment in
 * R.id.container that can be flipped to a cart fragment via the back stack. On pause, the note is
 * saved on a background task. On resume, one analytics event is sent for the first article
 * modified since the last stored upload time. It also drives the drop-and-pulse animation, the
 * title dialog and plain-text sharing.
 */
package net.selnelia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.util.List;
import java.util.Locale;

import net.selnelia.domain.Article;
import net.selnelia.domain.Note;

public class NoteActivity extends BaseActivity
{
	static final String LOG_TAG = "NoteActivity";

	private CABHelper<Article> cabHelper;

	Menu mMenu;

	private boolean mShowingCart;

	/**
	 * Static, so it is shared across all instances of this screen.
	 */
	public static Article editItem = null;

	private static Note mCurrentNote;

	private NoteFragment mNoteFragment;

	/**
	 * Flags that other screens set and read through the static accessors; flipping back from the
	 * cart sets refreshNeeded.
	 */
	private static boolean refreshNeeded;
	private static boolean refreshFavouritesNeeded;

	/**
	 * Used only when no last-upload time has been stored yet; afterwards uploadArticle replaces it
	 * with the stored value.
	 */
	private String since = "2014-01-01T00:01:25+0100";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);

		this.getAppActionBar().setDisplayShowHomeEnabled(false);

		final String mNoteId;
		// A restored screen reads the id it saved itself under "NOTE_ID", rather than the intent
		// extra.
		if (savedInstanceState != null)
			mNoteId = savedInstanceState.getString("NOTE_ID", null);
		else
			mNoteId = getIntent().getStringExtra(IntentKey.NOTE_ID);

		Log.d(LOG_TAG, "NoteId is " + mNoteId);

		if (mNoteId == null)
		{
			Log.d(LOG_TAG, "New note");
			mCurrentNote = Note.create();
			Mint.leaveBreadcrumb("NoteActivity Create - New note");
		}
		else
		{
			mCurrentNote = getNoteDAO().findNoteById(mNoteId, null);
			Mint.leaveBreadcrumb("NoteActivity Create - Existing note:" + mNoteId);
			Log.d(LOG_TAG, "Store is " + mCurrentNote.getStoreId());
		}

		getAppActionBar().setSubtitle(mCurrentNote.getTitle());

		// The fragment is only added on a fresh start; after restore the framework has already
		// re-added it under the "note" tag, and adding again would stack a second copy.
		if (savedInstanceState == null)
		{
			mNoteFragment = new NoteFragment();
			getFragmentManager().beginTransaction().add(R.id.container, mNoteFragment, "note").commit();
		}
		else
		{
			// The fragment was restored by the framework
			mNoteFragment = (NoteFragment) getFragmentManager().findFragmentByTag("note");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "Activity RESUME");

		uploadArticle();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		// A note that has no id yet is not recorded, so a restored screen starts from
		// Note.create() again.
		if (mCurrentNote.getId() != null)
			outState.putString("NOTE_ID", mCurrentNote.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log.d(LOG_TAG, "Activity RESTART");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d(LOG_TAG, "Activity START");
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Mint.leaveBreadcrumb("NoteActivity Pause - saving");

		Log.d(LOG_TAG, "Activity PAUSE -Saving");


		if (mCurrentNote != null)
		{
			// Closes any open contextual action bar before the note is saved.
			if ((cabHelper != null) && cabHelper.isVisible())
			        cabHelper.finish();

			// Saving runs off the main thread, on the note being left.
			final Note note = mCurrentNote;
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... voids)
				{
					// The dirty flag is read before saving, so the broadcast depends on whether
					// the note had changes when the screen was left.
					final boolean wasDirty = note.isDirty();

					getNoteDAO().saveNote(note);

					// Notify that the note changed
					if (wasDirty)
						Util.sendNoteUpdatedBroadcast(getApplicationContext());

					return null;
                }


			}.execute();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Log.d(LOG_TAG, "Activity STOP");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG, "Activity DESTROY");
	}

	@Override
	public void onBackPressed()
	{
		// Flipping back from the cart consumes the press; otherwise the pending pop of the cart
		// would leave nothing for the activity to pop, and the screen would close.
		if (mShowingCart)
		{
			// Flipping pops the cart entry from the back stack, so the press is consumed here
			// instead of finishing the activity.
			flipCard();
		}
		else if (mNoteFragment.isFavouritesLayerOpen())
			mNoteFragment.closeFavouritesLayer();
		else
			super.onBackPressed();
	}

	public CABHelper<Article> getCabHelper()
	{
		return cabHelper;
	}

	public void setCabHelper(CABHelper<Article> helper)
	{
		this.cabHelper = helper;
	}

	public static Article getEditItem()
	{
		return editItem;
	}

	public static Note getCurrentNote()
	{
		return mCurrentNote;
	}

	static void setCurrentNote(Note note)
	{
		NoteActivity.mCurrentNote = note;
	}

	public static void setRefreshNeeded(boolean refreshNeeded)
	{
		NoteActivity.refreshNeeded = refreshNeeded;
	}

	public static boolean isRefreshNeeded()
	{
		return refreshNeeded;
	}

	public static void setRefreshFavouritesNeeded(boolean refreshFavouritesNeeded)
	{
		NoteActivity.refreshFavouritesNeeded = refreshFavouritesNeeded;
	}

	public static boolean isRefreshFavouritesNeeded()
	{
		return refreshFavouritesNeeded;
	}

	/**
	 * The target stays disabled while the drop runs and is re-enabled when it ends; animListener
	 * is attached to the pulse, so it fires only after both the drop and the pulse.
	 */
	void animateDrop(final View dropView, final View target, final Animator.AnimatorListener animListener, float offsetY,
			final View pulsateView)
	{
		target.setAlpha(1);
		target.setEnabled(false);

		Log.d(LOG_TAG, "OffsetY: " + offsetY);

		// The drop lands a third of the dragged view's width left of the target: a target at x 300
		// and a view 90 wide give 270, and the landing y is raised by offsetY.
		float cartX = target.getX() - dropView.getWidth() / 3;
		float cartY = target.getY() - offsetY;
		dropView.animate().setDuration(500).alpha(0).scaleX(0.5f).scaleY(0.5f).x(cartX).y(cartY)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						animatePulsate(pulsateView, animListener);
						target.setEnabled(true);
					}
				});
	}

	/**
	 * Scales the view up to 1.3 over 50 ms and back to 1 over another 50 ms, giving a 100 ms
	 * pulse.
	 */
	private void animatePulsate(View view, Animator.AnimatorListener animListener)
	{
		AnimatorSet s = new AnimatorSet();
		AnimatorSet as1 = new AnimatorSet();
		as1.playTogether(
				ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.3f),
				ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.3f));
		as1.setDuration(50);
		AnimatorSet as2 = new AnimatorSet();
		as2.playTogether(
				ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1f),
				ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1f));
		as2.setDuration(50);
		s.playSequentially(as1, as2);

		if (animListener != null)
			s.addListener(animListener);
		s.start();
	}

	private void uploadArticle()
	{
		// Send Analytics Event
		final Locale locale = getResources().getConfiguration().locale;
		final String lang = locale.getLanguage();
		final String country = locale.getCountry();

		// A non-empty stored time replaces the default, so only articles modified after the last
		// reported one are looked up.
		if (!Util.isEmpty(Prefs.getString(getApplicationContext(), Prefs.LAST_ARTICLE_UPLOAD)))
			since = Prefs.getString(getApplicationContext(), Prefs.LAST_ARTICLE_UPLOAD);

		List<Article> modifiedArticles = getArticleDAO().findModified(since);
		if (!modifiedArticles.isEmpty())
		{
			// Only the first article the DAO returns is reported on each resume, with the device
			// language and country added to its label.
			Article article = modifiedArticles.iterator().next();
			StringBuffer sb = new StringBuffer(article.toString());
			sb.append(", lang=").append(lang).append(", country=").append(country);

			Tracker t = getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("article")
					.setAction("create")
					.setLabel(sb.toString())
					.build());

			// Storing this article's modified time moves the window forward, so the next resume
			// starts from it.
			String modified = article.getModified();
			Prefs.put(getApplicationContext(), Prefs.LAST_ARTICLE_UPLOAD, modified);
		}
	}

	void flipCard()
	{
		if (mShowingCart)
		{
			// Marks the note list for refresh, since the cart may have changed items.
			setRefreshNeeded(true);
			getFragmentManager().popBackStack();
			mShowingCart = false;
			Mint.leaveBreadcrumb("NoteActivity - Flip back from cart");
		}
		else
		{
			Mint.leaveBreadcrumb("NoteActivity - Flip to cart");
			mShowingCart = true;
			CartFragment cartFragment = new CartFragment();
			// The pop animations are given as well, so popBackStack in the branch above plays the
			// reverse flip.
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out,
										 R.anim.card_flip_left_in, R.anim.card_flip_left_out)
					.replace(R.id.container, cartFragment)
					.addToBackStack(null)
					.commit();
		}
	}

	void showEditTitleDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.set_note_title);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setText(mCurrentNote.getTitle());
		input.setMaxLines(1);
		input.setSingleLine(true);
		input.setHint(R.string.set_note_title_hint);
		input.setLines(1);
		alert.setView(input);

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Surrounding whitespace is trimmed, and an empty entry sets an empty title.
				String value = input.getText().toString().trim();
				mCurrentNote.setTitle(value);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});

		alert.show();
	}

	void shareNote()
	{
		Log.d(LOG_TAG, "Share note");
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		String listAsText = mCurrentNote.asPlainText(this);
		String signature = getString(R.string.send_to_signature);
		// The shared text is the note as plain text, a newline, then the signature string.
		String sendToMsg = listAsText.concat("\n").concat(signature);
		sendIntent.putExtra(Intent.EXTRA_TEXT, sendToMsg);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
	}

}
