/*
 * Expandable list that drives a framework contextual action bar from long clicks and hands every
 * decision to a CABListView.CABListener. A long click with no action mode active checks that row
 * and starts one through the hosting context, which must be a BaseActivity. The mode's callback
 * switches to the listener's active choice mode, inflates its menu and titles the bar with the
 * checked count. While the bar is shown, clicks retitle it or end it when nothing is checked; on
 * destroy the idle choice mode is restored. setCABListener must run before any click, since every
 * handler dereferences the listener.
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
import android.widget.ExpandableListView;

import java.util.HashSet;
import java.util.Set;

public class CABExpandableListView extends ExpandableListView {

    /**
     * Non-null exactly while the bar is shown; it is set in onCreateActionMode and cleared in
     * onDestroyActionMode, not taken from the return value of startActionMode.
     */
    private ActionMode mActionMode;
    private CABListView.CABListener mCABListener;

    public CABExpandableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Applies the idle choice mode at once, so the list starts in the state the listener expects.
     */
    public void setCABListener(CABListView.CABListener listener) {
        mCABListener = listener;
        setChoiceMode(mCABListener.getInActiveCABChoiceMode());
    }

    /**
     * Valid only while isCABVisible() is true; otherwise the field is null.
     */
    void finishActionMode() {
        mActionMode.finish();
    }

    boolean isCABVisible() {
        return mActionMode != null;
    }

    private void init() {
        // Keeps focusable children from taking focus, so row clicks and long clicks reach these
        // list listeners.
        setItemsCanFocus(false);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mActionMode != null) {
                    // The list toggles the clicked row before calling this listener, so the count
                    // already includes this click; unchecking the only checked row gives 0 and
                    // ends the bar.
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
                // Returning false while a bar is active leaves the long press unconsumed, so a
                // second action mode is never started.
                if (mActionMode != null) {
                    return false;
                }
                // setItemChecked does nothing under CHOICE_MODE_NONE, which is why
                // onCreateActionMode checks this row again after switching to the active mode.
                setItemChecked(position, true);

                // Start the CAB
				((BaseActivity) getContext()).startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // False tells the framework the menu needs no update on re-preparation.
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Checks are cleared while the active mode still allows setItemChecked, so
                        // this must run before the choice mode is reset; other idle modes keep
                        // their checks.
                        if (mCABListener.getInActiveCABChoiceMode() == CHOICE_MODE_NONE) {
                            Set<Integer> checked = getCheckedPositions();
                            for (Integer pos : checked) {
                                setItemChecked(pos, false);
                            }
                        }
                        // Cleared before the listener runs, so isCABVisible() already returns
                        // false inside onCABDestroyed.
                        mActionMode = null;
                        setChoiceMode(mCABListener.getInActiveCABChoiceMode());
                        mCABListener.onCABDestroyed();
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // The active mode is set first, so the row check below takes effect even
                        // if the idle mode was CHOICE_MODE_NONE.
                        setChoiceMode(mCABListener.getActiveCABChoiceMode());
                        mActionMode = mode;
                        mode.getMenuInflater().inflate(mCABListener.getCABResource(), menu);
                        setItemChecked(position, true);
                        String title = getResources().getString(R.string.object_chosen, 1);
                        mActionMode.setTitle(title);
                        mCABListener.onCABCreated(menu);
                        // True lets the action mode start; false would cancel it.
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                        // The listener's return value tells the framework whether the menu click
                        // was consumed.
                        return mCABListener.onActionItemClicked(menuItem);
                    }
                });
                return true;
            }
        });

    }

    public int getNumChecked() {
        return getCheckedItemIds().length;
    }

    /**
     * Maps each checked flat position through the list's adapter; equal items collapse in the
     * HashSet, so the result can be smaller than the checked count.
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
        // The sparse array can keep positions mapped to false after unchecking, so only true
        // entries are kept, with keyAt giving the position.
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
