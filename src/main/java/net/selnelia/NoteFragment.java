/*
 * Shows the current note's unchecked items in a list and lets the user add articles by typing a
 * title, picking an autocomplete suggestion or selecting favourites in a sliding side layer. Edits
 * go through the note held statically on NoteActivity, whose change listener, built once in
 * onCreate, marks the note updated and keeps the item adapter, the check action and the favourites
 * list in step. The fragment depends on lifecycle order: onCreateView wires the views,
 * onActivityCreated stores the activity, onStart builds the selection helper and item adapter, and
 * onResume attaches the listener and refreshes the cart counter. Tapping an item animates it into
 * the cart panel before it is checked off.
 */
package net.selnelia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;
import com.wunderlist.slidinglayer.SlidingLayer;
import com.wunderlist.slidinglayer.transformer.SlideJoyTransformer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.selnelia.adapter.ArticleAdapter;
import net.selnelia.adapter.FavouritesAdapter;
import net.selnelia.adapter.NoteItemAdapter;
import net.selnelia.domain.Article;
import net.selnelia.domain.Category;
import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;
import net.selnelia.domain.NoteItem;
import net.selnelia.domain.Store;

public class NoteFragment extends Fragment {

    /**
     * Null until onActivityCreated; the listeners created earlier only read it when their
     * callbacks run.
     */
    NoteActivity noteActivity;
	private NoteItemAdapter mNoteItemAdapter;
	private FavouritesAdapter mFavouritesAdapter;
	private Button mAddButton;
	/**
	 * Built once in onCreate and attached again to whichever note is current, in onResume and in
	 * refreshNote.
	 */
	private Note.OnNoteChangeListener onNoteChangeListener;
	private AutoCompleteTextView mAutoComplete;
	private ListView itemListView;
	private ExpandableListView mFavouriteListView;
	private SlidingLayer mSlidingLayer;
	/**
	 * True only until the favourites layer is first opened; after that the groups keep whatever
	 * expand state the user left them in.
	 */
	private boolean mExpandList = true;
	/**
	 * Shown at full alpha only while the note has checked items; tapping it flips the activity's
	 * card.
	 */
	private View cartView;
    private TextView cartCountView;
    private TextView emptyListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		onNoteChangeListener = new Note.OnNoteChangeListener() {
			@Override
			public void onItemRemoved(NoteItem noteItem) {
				// Each callback first marks the current note as updated before changing the views.
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				mNoteItemAdapter.remove(noteItem);
				mNoteItemAdapter.notifyDataSetChanged();
				maybeShowCheckAction();
				// The favourites list reads the same note, so its rows are redrawn after a
				// removal.
				mFavouritesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onItemAdded(NoteItem noteItem) {
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				mNoteItemAdapter.add(noteItem);
				mNoteItemAdapter.notifyDataSetChanged();
				// Casts to Article, so an added NoteItem of another type would throw
				// ClassCastException here.
				noteActivity.getArticleDAO().updateUsage((Article) noteItem);
				maybeShowCheckAction();
			}

			@Override
			public void onItemCheckChanged(NoteItem noteItem) {
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				// The item adapter is built from the unchecked items only, so a check change takes
				// the item out of the visible list.
				mNoteItemAdapter.remove(noteItem);
				mNoteItemAdapter.notifyDataSetChanged();
                maybeShowCheckAction();
			}

			@Override
			public void onTitleChanged(String title) {
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				noteActivity.getAppActionBar().setSubtitle(title);
				Toast.makeText(noteActivity.getApplicationContext(), R.string.note_title_changed, Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onStoreChanged(Long storeId) {
				NoteActivity.getCurrentNote().setDirtyStatus(DirtyObject.DirtyStatus.UPDATED);
				// A store change is saved at once and the note is reloaded, which also rebuilds
				// the item adapter.
				noteActivity.getNoteDAO().saveNote(NoteActivity.getCurrentNote());
				refreshNote();
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(NoteActivity.LOG_TAG, "FRAGMENT PAUSE");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(NoteActivity.LOG_TAG, "FRAGMENT RESUME");

		noteActivity.getAppActionBar().setDisplayHomeAsUpEnabled(true);
		noteActivity.getAppActionBar().setTitle(R.string.title_activity_note);
		// The flag is cleared after one rebuild so later resumes keep the existing adapter.
		if (NoteActivity.isRefreshNeeded()) {
			Log.d(NoteActivity.LOG_TAG, "Refresh Note");
			refreshItemAdapter();
			NoteActivity.setRefreshNeeded(false);
		}
		// Attached on every resume because the current note may have been replaced while the
		// fragment was not showing.
		NoteActivity.getCurrentNote().setOnNoteChangeListener(onNoteChangeListener);
        cartCountView.setText(String.valueOf(NoteActivity.getCurrentNote().getCheckedItems().size()));
        maybeShowCart();
        setEmptyMessage();
	}

    private void setEmptyMessage() {
        // The congratulation text is set only when the list is empty but the note still has items;
        // for example three items all checked give an adapter count of 0 and getNumItems of 3. A
        // note with no items keeps the layout's own empty text.
        if (mNoteItemAdapter.getCount() < 1 && NoteActivity.getCurrentNote().getNumItems() > 0) {
            emptyListView.setText(R.string.congrats);
        }
    }

    private void maybeShowCart() {
        if (NoteActivity.getCurrentNote().getCheckedItems().size() > 0) {
            cartView.setAlpha(1F);
        } else {
            cartView.setAlpha(0F);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreateView calls the init methods; the add button reads mAutoComplete only when
		// clicked, so initAddButton can run before initAutoComplete.
		View view = inflater.inflate(R.layout.fragment_note, container, false);
        initCartView(view);
		initAddButton(view);
		initAutoComplete(view);
		initItemListView(view);
		initFavourites(view);
		return view;
	}

	boolean isFavouritesLayerOpen() {
		// The null check covers calls made before onCreateView has set up the layer.
		return mSlidingLayer != null && mSlidingLayer.isOpened();
	}

	void closeFavouritesLayer() {
		if (mSlidingLayer != null) {
			mSlidingLayer.closeLayer(true);
		}
	}

    private void initCartView(View view) {
        cartView = view.findViewById(R.id.cartPanel);
        cartCountView = (TextView)view.findViewById(R.id.cart_count);
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open selection mode is ended before the card flips.
                if(noteActivity.getCabHelper().isVisible()){
                    noteActivity.getCabHelper().finish();
                }
                noteActivity.flipCard();
            }
        });
    }

	@Override
	public void onStart() {
		super.onStart();

        // Must run before the adapter is built, since NoteItemAdapter takes the helper that
        // initCAB stores on the activity.
        initCAB();

		// setting the ListView
		mNoteItemAdapter = new NoteItemAdapter(noteActivity, NoteActivity.getCurrentNote().getUnCheckedItems(), noteActivity.getCabHelper());
		// The adapter is rebuilt on every start from the note's current unchecked items.
		itemListView.setAdapter(mNoteItemAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        noteActivity = (NoteActivity)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.note, menu);
        // Stored on the activity so maybeShowCheckAction can show or hide the check item later.
        noteActivity.mMenu = menu;
        maybeShowCheckAction();
        super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                break;
            case R.id.action_edit:
                noteActivity.showEditTitleDialog();
                Mint.leaveBreadcrumb("AB edit");
                break;
            case R.id.action_check:
                // Starting selection mode and then notifying the adapter redraws the rows in their
                // selectable state.
                noteActivity.getCabHelper().start();
                mNoteItemAdapter.notifyDataSetChanged();
                Mint.leaveBreadcrumb("AB check");
                break;
            case R.id.action_sort:
                Mint.leaveBreadcrumb("AB sort");
                List<Store> stores = noteActivity.getStoreDAO().findAll(true);
                // With more than one store the user first picks a store; with zero or one the sort
                // screen opens directly.
                if (stores.size() > 1) {
                    showSelectStoreDialog(stores);
                } else {
                    intent = new Intent(noteActivity.getApplicationContext(), SortActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.action_share:
                noteActivity.shareNote();
                Tracker t = noteActivity.getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("share_note")
                        .build());
                Mint.leaveBreadcrumb("AB share");
                break;
            case R.id.action_fav:
                Mint.leaveBreadcrumb("AB Favourites");
                // The action toggles the layer; closing it runs onClosed, which adds the selected
                // favourites to the note.
                if (mSlidingLayer.isOpened()) {
                    mSlidingLayer.closeLayer(true);
                } else {
                    // Favourites are reloaded from the DAO on each opening, so the list reflects
                    // current usage.
                    List<Article> favourites = noteActivity.getArticleDAO().findFavourites();
                    mFavouritesAdapter.setFavourites(favourites);

                    if (mExpandList) {
                        // Expands every group the first time only, then clears mExpandList.
                        int groupCount = mFavouritesAdapter.getGroupCount();
                        for (int i = 0; i < groupCount; i++) {
                            mFavouriteListView.expandGroup(i);
                        }
                        mExpandList = false;
                    }
                    mFavouritesAdapter.notifyDataSetChanged();
                    mSlidingLayer.openLayer(true);
                }
                break;
            default:
                // Ids not handled here go to the superclass, whose return value is passed on.
                result = super.onOptionsItemSelected(item);
		}
		return result;
	}

    private void showSelectStoreDialog(List<Store> stores) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.sort_list);

        final Store noteStore = noteActivity.getStoreDAO().findById(NoteActivity.getCurrentNote().getStoreId());

        // indexOf relies on Store.equals; a note store missing from the list gives -1, so no row
        // is preselected.
        int selectedIndex = stores.indexOf(noteStore);

        final ArrayAdapter<Store> adapter = new ArrayAdapter<Store>(getActivity(), android.R.layout.simple_list_item_single_choice, stores);
        alert.setSingleChoiceItems(adapter, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Store s = adapter.getItem(which);
                        // Picking a store only sets it on the current note and closes the dialog;
                        // the sort screen is not opened from here.
                        NoteActivity.getCurrentNote().setStoreId(s.getId());
                        dialog.dismiss();
                    }
                });
        alert.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The neutral button opens the store screen for editing stores.
                Intent intent = new Intent(noteActivity.getApplicationContext(), StoreActivity.class);
                startActivity(intent);
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
        Mint.leaveBreadcrumb("NoteFragment - Show store dialog");
    }

    private void initCAB() {
        // setting up the CAB
        CABHelper.HelperListener listener = new CABHelper.HelperListener() {
            @Override
            public boolean onActionItemClicked(MenuItem menuItem) {
                boolean result = true;
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        // Selected items are removed through the note rather than the adapter.
                        for (NoteItem ni : noteActivity.getCabHelper().getItems()) {
                            NoteActivity.getCurrentNote().remove(ni);
                        }
                        // The count comes from the helper's items before finish() is called.
                        String deleteMsg = getString(R.string.items_deleted, noteActivity.getCabHelper().getItems().size());
                        Toast.makeText(noteActivity.getApplicationContext(), deleteMsg,
                                Toast.LENGTH_SHORT).show();
                        noteActivity.getCabHelper().finish();
                        Mint.leaveBreadcrumb("Removed article(s)");
                        break;
                    default:
                        // Returning false leaves other menu ids unconsumed.
                        result = false;
                        break;
                }
                return result;
            }

            @Override
            public void onStart() {
                // Redrawing on start and destroy shows or hides the rows' selection state.
                mNoteItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDestroy() {
                mNoteItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemAdded() {

            }

        };
        // A new helper is created on each onStart and replaces the one the activity held.
        noteActivity.setCabHelper(new CABHelper<Article>(getActivity()).withMenu(R.menu.note_item_context).setListener(listener));
    }

    private void addArticles(Collection<Article> articles) {
        // With more than one article each is added without its own toast and one summary toast
        // shows articles.size(); for example three selected favourites give one toast with "3".
        if (articles.size() > 1) {
            for (Article article : articles) {
                addSingleArticle(article, false);
            }
            String s = getResources().getString(R.string.item_was_added_multi);
            Toast.makeText(noteActivity.getApplicationContext(),
                    String.format(s, String.valueOf(articles.size())), Toast.LENGTH_SHORT).show();
        } else if (articles.size() > 0) {
            Iterator<Article> iter = articles.iterator();
            Article article = iter.next();

            addSingleArticle(article, true);
        }
    }


    private void addSingleArticle(Article article) {
        addSingleArticle(article, true);
        // The search box is cleared after every single add, including when the article was already
        // in the note.
        mAutoComplete.setText("");
    }

    private boolean addSingleArticle(Article article, boolean showToast) {
		boolean result = true;

        // A null id marks an article not yet in the database, so it is inserted and an analytics
        // event is sent.
        if (article.getId() == null) {
			// A non-DB article (new article)
			noteActivity.getArticleDAO().insert(article);
            Tracker t = noteActivity.getTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action")
                    .setAction("button_press")
                    .setLabel("add_new_item")
                    .build());
		}
		// The note id is set before the contains check, whichever branch follows.
		article.setNoteId(NoteActivity.getCurrentNote().getId());
		if (!NoteActivity.getCurrentNote().contains(article)) {
            Mint.leaveBreadcrumb("Adding " + article.toString());
            // The article's category is replaced by the category with the same title in the note's
            // store, so the item groups under that store's categories. One that the store does not
            // sort stays as it is.
            Category c = article.getCategory();
            String title = c.getTitle();
            Category category = noteActivity.getStoreDAO().findCategory(title, NoteActivity.getCurrentNote().getStoreId());
            if (category != null) {
                article.setCategory(category);
            }
            NoteActivity.getCurrentNote().addItem(article);

			if (showToast) {
                String s = getResources().getString(R.string.item_was_added);
                Toast.makeText(noteActivity.getApplicationContext(),
                        String.format(s, article.getTitle()), Toast.LENGTH_SHORT).show();
            }
		} else {
            if (showToast) {
                String s = getResources().getString(R.string.item_exists);
                Toast.makeText(noteActivity.getApplicationContext(),
                        String.format(s, article.getTitle()), Toast.LENGTH_SHORT).show();
            }
			// false tells the caller the article was already in the note and nothing was added.
			result = false;
		}
		return result;
	}

	private void maybeShowCheckAction() {
        // The menu is null until onCreateOptionsMenu has run, so the check action is only toggled
        // once it exists.
        if (noteActivity.mMenu != null) {
            // The check action is visible only while the list has unchecked items.
            if (!mNoteItemAdapter.isEmpty()) {
                noteActivity.mMenu.findItem(R.id.action_check).setVisible(true);
            } else {
                noteActivity.mMenu.findItem(R.id.action_check).setVisible(false);
            }
        }
	}

	private void refreshNote() {
		// Reloads the note from the database by the current note's id.
		Note note = noteActivity.getNoteDAO().findNoteById(NoteActivity.getCurrentNote().getId(), null);
		// The listener is attached before the note becomes current, so later changes on the
		// reloaded note reach this fragment.
		note.setOnNoteChangeListener(onNoteChangeListener);
		NoteActivity.setCurrentNote(note);
		// The favourites adapter is pointed at the reloaded note object.
		mFavouritesAdapter.setNote(note);

		refreshItemAdapter();
	}

	private void refreshItemAdapter() {
		// A fresh adapter replaces the old one instead of updating it in place.
		mNoteItemAdapter = new NoteItemAdapter(noteActivity, NoteActivity.getCurrentNote().getUnCheckedItems(), noteActivity.getCabHelper());
		itemListView.setAdapter(mNoteItemAdapter);
	}

	private void initFavourites(View view) {
        // The note view beneath the layer has touch turned off while the layer is open.
        final RelativeLayoutToggleTouch mNoteView = (RelativeLayoutToggleTouch) view.findViewById(R.id.noteFragment);

        mSlidingLayer = (SlidingLayer) view.findViewById(R.id.favouritesLayer);
		mFavouriteListView = (ExpandableListView) mSlidingLayer.findViewById(R.id.favouriteListView);
		mFavouriteListView.setEmptyView(view.findViewById(R.id.emptyFavList));
		mFavouriteListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Disabled rows are not toggled; returning true consumes every child click.
				boolean doFilter = v.isEnabled();
				if (doFilter) {
					mFavouritesAdapter.toggleSelected(groupPosition, childPosition);
				}
				return true;
			}
		});

		mSlidingLayer.setShadowSizeRes(R.dimen.shadow_size);
		mSlidingLayer.setShadowDrawable(R.drawable.sidebar_shadow);
		mSlidingLayer.setStickTo(SlidingLayer.STICK_TO_LEFT);
		mSlidingLayer.setLayerTransformer(new SlideJoyTransformer());
		// Taps on the layer do not open or close it; the favourites menu action and
		// closeFavouritesLayer do.
		mSlidingLayer.setChangeStateOnTap(false);
		mSlidingLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onShowPreview() {
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onOpened() {
				// Blocks touches on the note underneath once the layer is fully open.
				mNoteView.setTouchDisabled(true);
			}

			@Override
			public void onPreviewShowed() {
			}

			@Override
			public void onClosed() {
				// Get the selected favourites and add them to the note
				addArticles(mFavouritesAdapter.getSelected());

				// Clear the selection for the next time
				mFavouritesAdapter.clearSelected();
				// Touch on the note view is turned back on after the selected favourites are
				// added.
				mNoteView.setTouchDisabled(false);
			}
		});

		// The adapter is created after the listeners are set and given the current note.
		mFavouritesAdapter = new FavouritesAdapter(getActivity());
		mFavouritesAdapter.setNote(NoteActivity.getCurrentNote());
		mFavouriteListView.setAdapter(mFavouritesAdapter);
	}

	private void initItemListView(View view) {
		itemListView = (ListView) view.findViewById(R.id.singleNoteItemList);
        emptyListView = (TextView) view.findViewById(R.id.emptyItemList);
		// The empty view shows whenever the adapter has no rows, which includes the case where
		// every item is checked.
		itemListView.setEmptyView(emptyListView);

		itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final Article noteItem = (Article) parent.getAdapter().getItem(position);

                // In selection mode a tap toggles the row's selection instead of checking the item
                // off.
                if (noteActivity.getCabHelper().isVisible()) {

                    noteActivity.getCabHelper().checkItem((CheckableLayout) view, noteItem);

                } else {

                    // The row's position is saved because the drop animation moves, fades and
                    // scales it; the end listener restores it so the row view can be shown again.
                    final float originalX = view.getX();
                    final float originalY = view.getY();

                    AnimatorListenerAdapter animListener = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The item is checked only after the animation ends, so the row stays
                            // in the list during the drop.
                            NoteActivity.getCurrentNote().checkItem(noteItem, true);
                            setEmptyMessage();
                            view.setX(originalX);
                            view.setY(originalY);
                            view.setAlpha(1f);
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                            cartCountView.setText(String.valueOf(NoteActivity.getCurrentNote().getCheckedItems().size()));
                        }
                    };

                    // The list's y position is passed along with the cart views to the activity's
                    // drop animation.
                    noteActivity.animateDrop(view, cartView, animListener, itemListView.getY(), cartCountView);
                }
            }
        });

        itemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,	long id) {
                // A long press starts selection mode and selects the pressed item; returning true
                // stops a normal click from following.
                noteActivity.getCabHelper().start();
                noteActivity.getCabHelper().addItem((Article) parent.getItemAtPosition(position));
                return true;
            }
        });
	}

	private void initAddButton(View view) {
		mAddButton = (Button) view.findViewById(R.id.addItemButton);
		mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Titles need at least two characters: "a" is ignored and "ab" is added.
                if (mAutoComplete.getText().length() > 1) {
                    String title = Util.capitalize(mAutoComplete.getText().toString());
                    // A new Article has no id, so addSingleArticle inserts it into the database
                    // first.
                    addSingleArticle(new Article(title));
                }
            }
        });
	}

	private void initAutoComplete(View view) {
		mAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.searchBox);
		final ArticleAdapter mItemAdapter = new ArticleAdapter((BaseActivity) getActivity());

		mAutoComplete.setAdapter(mItemAdapter);
		// Suggestions start at two characters, the same minimum the add button uses.
		mAutoComplete.setThreshold(2);
		mAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // On Done the first suggestion is added only while the popup shows; typed text
                // with no popup adds nothing, yet the action is still reported as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mAutoComplete.isPopupShowing()) {
                        Article noteItem = (Article) mItemAdapter.getItem(0);
                        addSingleArticle(noteItem);
                        Tracker t = noteActivity.getTracker();
                        t.send(new HitBuilders.EventBuilder()
                                .setCategory("ui_action")
                                .setAction("keyboard_press")
                                .setLabel("enter")
                                .build());
                    }
                    handled = true;
                }
                return handled;
            }
        });

		mAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter query follows every change to the text.
                mItemAdapter.setFilterQuery(s.toString());
                // setQuery runs only when the text reaches the threshold length by inserting
                // characters; typing "m" then "i" gives length 2 with count 1 and sets "mi", while
                // deleting from three characters back to two gives count 0 and sets nothing.
                if (s.length() == mAutoComplete.getThreshold()) {
                    if (count >= 1) {
                        mItemAdapter.setQuery(s.toString());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		mAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion is added through the same path as the add button, which
                // clears the box.
                Article article = (Article) parent.getItemAtPosition(position);
                addSingleArticle(article);
            }
        });
	}
}
