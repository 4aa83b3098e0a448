/*
 * Plain list that starts a framework contextual action bar on long click and declares the
 * CABListener contract it shares with CABExpandableListView. The listener supplies the menu
 * resource and the choice modes for the active and idle bar, and it receives clicks, creation,
 * destruction and menu item events. A long click with no bar checks the row and starts an action
 * mode through the hosting BaseActivity; the callback sets the active choice mode, inflates the
 * menu and titles the bar with one item. Later clicks retitle it with the checked count or finish
 * it at zero. setCABListener must be called before the list takes clicks.
 */
package net.selnelia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

public class CABListView extends ListView {

    private ActionMode mActionMode;
    private CABListener mCABListener;

    /**
     * Both choice modes are ListView choice constants; the idle mode is applied when the listener
     * is set and again after each bar closes.
     */
    public interface CABListener {
        int getCABResource();
        int getActiveCABChoiceMode();
        int getInActiveCABChoiceMode();

        /**
         * Click callbacks are split by bar state, so the listener never has to test visibility
         * itself.
         */
        void onItemClickWhenHiddenCAB(int position, long id);
        void onItemClickVisibleCAB(int position, long id);
        void onCABCreated(Menu menu);
        void onCABDestroyed();

        boolean onActionItemClicked(MenuItem menuItem);
    }

    public CABListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setCABListener(CABListener listener) {
        mCABListener = listener;
        // Puts the list into the idle choice mode right away.
        setChoiceMode(mCABListener.getInActiveCABChoiceMode());
    }

    /**
     * Requires a visible bar; mActionMode is null otherwise.
     */
    void finishActionMode() {
        mActionMode.finish();
    }

    boolean isCABVisible() {
        return mActionMode != null;
    }

    private void init() {
        // Stops focusable row children from taking clicks away from the listeners below.
        setItemsCanFocus(false);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mActionMode != null) {
                    // The list has already toggled the clicked row, so e.g. three checked rows
                    // minus the one just unchecked give a title for 2.
                    int numChecked = getCheckedItemIds().length;
                    if (numChecked < 1) {
                        mActionMode.finish();
                    } else {
                        String title = getResources().getString(R.string.object_chosen, numChecked);
                        mActionMode.setTitle(title);
                        mCABListener.onItemClickVisibleCAB(position, id);
                    }
                } else {
                    mCABListener.onItemClickWhenHiddenCAB(position, id);
                }
            }
        });

        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // With a bar already active the long press is left unconsumed and no new mode
                // starts.
                if (mActionMode != null) {
                    return false;
                }
                // Ignored under CHOICE_MODE_NONE; onCreateActionMode repeats it once the active
                // mode is in place.
                setItemChecked(position, true);

                // Start the CAB
				((BaseActivity) getContext()).startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Unchecking must happen before the idle mode is restored, because
                        // setItemChecked does nothing under CHOICE_MODE_NONE.
                        if (mCABListener.getInActiveCABChoiceMode() == CHOICE_MODE_NONE) {
                            Set<Integer> checked = getCheckedPositions();
                            for (Integer pos : checked) {
                                setItemChecked(pos, false);
                            }
                        }
                        // Nulled before onCABDestroyed so the listener sees the bar as hidden.
                        mActionMode = null;
                        setChoiceMode(mCABListener.getInActiveCABChoiceMode());
                        mCABListener.onCABDestroyed();
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // The active mode comes first so the check below sticks even if the idle
                        // mode was CHOICE_MODE_NONE.
                        setChoiceMode(mCABListener.getActiveCABChoiceMode());
                        mActionMode = mode;
                        mode.getMenuInflater().inflate(mCABListener.getCABResource(), menu);
                        setItemChecked(position, true);
                        String title = getResources().getString(R.string.object_chosen, 1);
                        mActionMode.setTitle(title);
                        mCABListener.onCABCreated(menu);
                        // Returning true lets the framework show the bar.
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                        return mCABListener.onActionItemClicked(menuItem);
                    }
                });
                return true;
            }
        });

    }

    /**
     * Counts checked ids, as the click handler does, rather than checked positions.
     */
    public int getNumChecked() {
        return getCheckedItemIds().length;
    }

    /**
     * Each checked position is resolved through the adapter; equal items merge in the set.
     */
    Set<Object> getCheckedItems() {
        Set<Object> objects = new HashSet<Object>();

        for (Integer position : getCheckedPositions()) {
            Object item = getAdapter().getItem(position);
            objects.add(item);
        }
        return objects;
    }

    Set<Integer> getCheckedPositions() {
        Set<Integer> checked = new HashSet<Integer>();
        // Entries can be present with value false after unchecking, so only true values count.
        SparseBooleanArray checkedArray = getCheckedItemPositions();

        for (int i = 0; i < checkedArray.size(); i++) {
            if (checkedArray.valueAt(i)) {
                int position = checkedArray.keyAt(i);
                checked.add(position);
            }
        }
        return checked;
    }
}
