/*
 * Shows the list of notes and is the starting point for creating, opening, deleting and merging
 * them. Each refresh reloads every note from the note DAO, schedules deletion of untitled empty
 * notes and rebuilds NotesAdapter, whose rows fetch their item counts in the background. A long
 * press or the check action starts a contextual action mode through CABHelper. The notes selected
 * in that mode drive both the row checkboxes and the delete and merge actions. While the activity
 * is resumed, a local broadcast for updated notes triggers a refresh. At creation, a launch
 * counter and the first-seen date decide whether to ask for a store rating.
 */
package net.selnelia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.splunk.mint.Mint;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.selnelia.domain.DirtyObject;
import net.selnelia.domain.Note;

public class MainActivity extends BaseActivity {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Holds the contextual selection. NotesAdapter rows read it to draw their checkboxes, and the
     * action listener reads it to find the notes to delete or merge.
     */
    CABHelper<Note> cabHelper;

    private ListView mNotesList;

    private ArrayAdapter<Note> mNotesAdapter;

    /**
     * Null until onCreateOptionsMenu runs, which can be after the first refresh;
     * maybeShowCheckAction checks for that.
     */
    private Menu mMenu;

    /** Listener for updated notes */
    private BroadcastReceiver onNoteSaved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotes();
            Log.d(LOG_TAG, "Got broadcast");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelneLiaApp application = (SelneLiaApp) getApplication();
        // Starts the crash-reporting session, then attaches this install's first-seen date and
        // version history to its reports.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        // Add extra keys using String key name and String value
        Mint.addExtraData("firstSeen", application.getFirstSeenDate());
        Mint.addExtraData("versionHistory", application.getVersionHistory());
        // The counter is raised before triggerRateDialog reads it, so the current launch counts
        // toward the prompt check.
        int numLaunches = Prefs.getInt(this, Prefs.NUM_LAUNCHES);
        numLaunches++;
        Prefs.put(this, Prefs.NUM_LAUNCHES, numLaunches);
        setTitle(R.string.title_activity_main);
        setContentView(R.layout.activity_main);
        getAppActionBar().setDisplayShowHomeEnabled(false);
        // The list and the CAB helper must exist before refreshNotes runs, because it sets the
        // adapter and the adapter's rows read cabHelper.
        initNoteList();
        initCAB();
        if (triggerRateDialog()) {
            showRateDialog();
        }
        // This populates list for the "first" time when activity is displayed
        refreshNotes();

    }

    private void initCAB() {
        // Delete schedules removal of each selected note, reloads the list and closes the mode.
        // Merge passes the selection to mergeConfirm, which closes the mode once a target is
        // picked.
        CABHelper.HelperListener listener = new CABHelper.HelperListener() {
            @Override
            public boolean onActionItemClicked(MenuItem menuItem) {
                boolean result = true;
                switch(menuItem.getItemId()) {
                    case R.id.action_merge:
                        // Copies the selection into a new list because mergeConfirm removes the
                        // chosen target from it; the selection itself stays untouched.
                        List<Note> mergeCandidates = new ArrayList<>();
                        for(Note note : cabHelper.getItems()) {
                            mergeCandidates.add(note); }
                        mergeConfirm(mergeCandidates);
                        break;
                    case R.id.action_delete:
                        for (Note note : cabHelper.getItems()) {
                            getNoteDAO().deleteLater(note.getId()); }
                        refreshNotes();
                        cabHelper.finish();
                        break;
                    default:
                        result = false;
                }
                return result;
            }
            @Override
            public void onStart() {
                // Rows are redrawn when the mode starts and ends so their checkboxes appear or
                // disappear, since getView checks cabHelper.isVisible().
                mNotesAdapter.notifyDataSetChanged();
            }
            @Override
            public void onDestroy() {
                mNotesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onItemAdded() {
                MenuItem mergeMenuItem = cabHelper.getMenu().findItem(R.id.action_merge);
                // A merge needs a target plus at least one other note, so the action is shown only
                // when two or more notes are selected.
                if(cabHelper.getItems().size() > 1) {
                    mergeMenuItem.setVisible(true);
                } else {
                    mergeMenuItem.setVisible(false);
                }
            }
        };

        cabHelper = new CABHelper<Note>(this).withMenu(R.menu.note_context).setListener(listener);
    }

    private void initNoteList() {
        mNotesList = (ListView) findViewById(R.id.notesList);
        // We'll define a custom screen to show in place of the list when it is empty
        mNotesList.setEmptyView(findViewById(R.id.emptyNoteList));
        mNotesList.setItemsCanFocus(false);

        // Add simple click listener for note items
        mNotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the Note object at this position in the list
                Note note = (Note) parent.getItemAtPosition(position);
                launchNoteActivity(note.getId());
            }
        });

        // A long press opens the action mode with the pressed note already selected. Returning
        // true keeps the plain click handler from also firing.
        mNotesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                cabHelper.start();
                cabHelper.addItem((Note) parent.getItemAtPosition(position));
                return true;
            }
        });
        
    }

    /**
     * Returns true only when all of these hold: the user has neither rated nor declined, a
     * first-seen date is stored, the configured number of days since that date has passed, and the
     * launch count is a positive multiple of the configured interval. With an interval of 10,
     * launches 10, 20 and 30 prompt, while launch 15 does not.
     */
    public boolean triggerRateDialog() {
        boolean triggerDialog = false;
        // If not previously completed review or specified to never show again
        if (!Prefs.getBoolean(getApplicationContext(), Prefs.RATE_COMPLETED) && !Prefs.getBoolean(getApplicationContext(), Prefs.RATE_REJECTED)) {
            String firstSeen = Prefs.getString(getApplicationContext(), Prefs.FIRST_SEEN_DATE);
            if (firstSeen != null) {
                try {
                    // If not within first n days after app install
                    Date firstSeenDate = Util.toDate(firstSeen);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(firstSeenDate);
                    calendar.add(Calendar.DAY_OF_YEAR, Config.NUM_DAYS_BEFORE_RATE_PROMPT);
                    Date dateToTrigger = calendar.getTime();
                    if(dateToTrigger.after(new Date())) {
                        return triggerDialog;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Integer numLaunches = Prefs.getInt(getApplicationContext(), Prefs.NUM_LAUNCHES);
                int mod = numLaunches % Config.NUM_LAUNCHES_BEFORE_RATE_PROMPT;
                if (numLaunches > 0 && mod == 0) {
                    triggerDialog = true;
                }
            }
        }
        return triggerDialog;
    }

    private void showRateDialog() {
        // Rating prompt shown count
        Tracker tracker = getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("dialog_shown")
                .setLabel("rating_prompt")
                .build());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.rate_title);
        alert.setMessage(R.string.rate_msg);
        // The dialog cannot be cancelled, so it closes only through one of its three buttons.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok_help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.selnelia")));
                    Prefs.put(getApplicationContext(), Prefs.RATE_COMPLETED, true);
                } catch (ActivityNotFoundException e) {
                    // No app store to rate in: nothing is stored, so the prompt comes back later.
                }
                dialog.dismiss();
            }
        });
        // Remind later stores nothing, so the prompt returns at the next qualifying launch.
        alert.setNeutralButton(R.string.remind_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining is stored and disables every later prompt.
                Prefs.put(getApplicationContext(), Prefs.RATE_REJECTED, true);
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Notes that are both empty and untitled are scheduled for deletion and left out of the new
     * adapter. A fresh adapter is set on every call, and then the check action's visibility is
     * updated to match.
     */
    private void refreshNotes() {
        List<Note> allNotes = getNoteDAO().findAllNotes(null);
        for(Iterator<Note> i = allNotes.iterator(); i.hasNext(); ) {
            Note n = i.next();
            if(n.isEmpty() && Util.isEmpty(n.getTitle())) {
                getNoteDAO().deleteLater(n.getId());
                i.remove();
            }
        }
        mNotesAdapter = new NotesAdapter(this, R.layout.notes_list_item, allNotes, true);
        mNotesList.setAdapter(mNotesAdapter);
        maybeShowCheckAction();
    }

    @Override
    protected void onResume() {
        // Matches only broadcasts whose action is UPDATED and whose categories include the Note
        // class name.
        IntentFilter intentFilter =
                new IntentFilter(DirtyObject.DirtyStatus.UPDATED.name());
        intentFilter.addCategory(Note.class.getName());
        LocalBroadcastManager.getInstance(this).registerReceiver(onNoteSaved, intentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so the receiver is
        // registered only once per resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNoteSaved);
    }

    /**
     * Merge checked notes into a selected "target" note
     */
    private void mergeConfirm(final List<Note> mergeCandidates) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.merge_title);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // Built without checkboxes, since this list only serves to pick the target.
        ListAdapter adapter = new NotesAdapter(this, R.layout.notes_list_item, mergeCandidates, false);
        // Tapping a row makes that note the target: it is removed from the candidates, and the
        // remaining notes are merged into it. Example: with candidates A, B and C, a tap on row 1
        // makes B the target and merges A and C into it.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Note targetNote = mergeCandidates.remove(which);
                String[] noteIds = new String[mergeCandidates.size()];
                int i = 0;
                for(Note note : mergeCandidates) {
                    noteIds[i++] = note.getId();
                }
                getNoteDAO().mergeNotes(targetNote.getId(), noteIds);
                cabHelper.finish();
                refreshNotes();
            }
        });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setPadding(10, 10, 10, 10);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so that refreshNotes, which can run before the menu exists, can later toggle the
        // check action.
        mMenu = menu;
        maybeShowCheckAction();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Records the menu press, then opens a plain-text share chooser with the invite subject and
     * message.
     */
    private void tellFriend() {
        Tracker tracker = getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("menu_item_taf")
                .build());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.taf_msg));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.taf_subject));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.actionAdd:
                // Open NoteActivity for a new note.
                launchNoteActivity(null);
                break;
            // Starts the action mode with nothing selected. Rows then show checkboxes so notes can
            // be picked.
            case R.id.action_check:
                cabHelper.start();
                break;
            case R.id.actionTAF:
                tellFriend();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Without an id, no NOTE_ID extra is added; the add action uses this path to request a new
     * note.
     */
    private void launchNoteActivity(String noteId) {
        Intent i = new Intent(this, NoteActivity.class);
        if(noteId != null) {
            i.putExtra(IntentKey.NOTE_ID, noteId);
        }
        startActivity(i);
    }

    /**
     * Shows the check action only when the current adapter has rows, since otherwise there is
     * nothing to select. Does nothing until the menu exists.
     */
    private void maybeShowCheckAction() {
        if(mMenu != null) {
            if(mNotesAdapter != null && !mNotesAdapter.isEmpty()) {
                mMenu.findItem(R.id.action_check).setVisible(true);
            } else {
                mMenu.findItem(R.id.action_check).setVisible(false);
            }
        }

    }

    /**
     * Renders note rows. The main list passes displayChecked as true and the merge dialog passes
     * false, so checkboxes appear only in the main list, and only while the action mode is
     * visible.
     */
    private class NotesAdapter extends ArrayAdapter<Note> {

        private boolean displayChecked;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.notes_list_item, parent, false);
            }

            final Note note = getItem(position);

            // Set checkbox isChecked status; show it only while CAB is active
            final CheckBox checkButton = (CheckBox) convertView.findViewById(R.id.check_image);
            // The checked state is read from the selection on every bind, so a recycled row never
            // keeps another note's check.
            boolean isChecked = cabHelper.getItems().contains(note);
            checkButton.setChecked(isChecked);

            if(cabHelper.isVisible() && displayChecked) {
                checkButton.setVisibility(View.VISIBLE);
                // The checkbox has already toggled itself when this runs, so after the shrink
                // animation its new state decides whether the note joins or leaves the selection.
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.view_shrink);
                        animation.setAnimationListener(new AnimationListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!checkButton.isChecked()) {
                                    cabHelper.removeItem(note);
                                } else {
                                    cabHelper.addItem(note);
                                }
                            }
                        });
                        checkButton.startAnimation(animation);
                    }
                });
            } else {
                checkButton.setVisibility(View.GONE);
            }

            // Populate note title
            TextView noteTitle = (TextView) convertView.findViewById(R.id.noteTitle);
            noteTitle.setText(note.getTitle());

            if(Util.isEmpty(note.getTitle())) {
                noteTitle.setVisibility(View.INVISIBLE);
            } else {
                noteTitle.setVisibility(View.VISIBLE);
            }

            TextView noteDesc = (TextView) convertView.findViewById(R.id.noteDescription);
            if(Util.isEmpty(note.getDescription())) {
                noteDesc.setText(R.string.empty_note);
            } else {
                noteDesc.setText(note.getDescription());
            }

            TextView modified = (TextView) convertView.findViewById(R.id.noteModified);
            modified.setText(Util.getFriendlyDateTime(note.getModified(), MainActivity.this));

            final TextView itemTotal = (TextView) convertView.findViewById(R.id.noteTotal);
            // Asynchronously populate item total for this note, unless the row shows another by then
            itemTotal.setTag(note.getId());
            // A new task starts on every bind, including repeated binds of the same row.
            new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                    return getNoteDAO().findNumTotalItems(note.getId());
                }
                        @Override
                        protected void onPostExecute(Integer result) {
                    // A recycled row carries a newer note id in its tag, so a late count for an
                    // older note is dropped.
                    if (!note.getId().equals(itemTotal.getTag())) {
                        return;
                    }
                    itemTotal.setVisibility(View.VISIBLE);
                    itemTotal.setText("(" + result + ")");
                    Animation glowAnimation = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
                    itemTotal.setAnimation(glowAnimation);
                }
            }.execute();

            return convertView;
        }

        /**
         * The list is copied into a new array, so later changes to the passed list, such as the
         * merge dialog removing its target, do not change the adapter's rows.
         */
        public NotesAdapter(Context context, int resource, List<Note> notes, boolean displayChecked) {
            super(context, resource, notes.toArray(new Note[0]));
            this.displayChecked = displayChecked;
        }
    }

}
