/*
 * Tracks a selection of items for a support-library contextual action bar and keeps the bar's
 * title equal to the selection size. start() opens the mode through the context, which must be a
 * BaseActivity, and inflates the resource given to withMenu. checkItem plays a shrink animation on
 * a row's check image and, when it ends, adds or removes the item and flips the row. Removing the
 * last item finishes the mode; its destroy callback clears the selection and resets mActionMode.
 * setListener must come before start() and addItem, which call the listener.
 */
package net.selnelia;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CABHelper<T> {

    /**
     * Assigned from startSupportActionMode and nulled on destroy; non-null means the bar is shown.
     */
    ActionMode mActionMode;
    /**
     * Adding an item already present leaves the count unchanged, though the title is refreshed.
     */
    private Set<T> selectedItems = new HashSet<T>();

    private int menuResource;
    private Context mContext;

    public interface HelperListener {
        boolean onActionItemClicked(MenuItem menuItem);
        void onDestroy();

        void onItemAdded();

        void onStart();
    }

    private HelperListener listener;
    private Menu menu;

    public CABHelper(Context context) {
        mContext = context;
    }

    public Menu getMenu() {
        return menu;
    }

    CABHelper<T> withMenu(int menuResource) {
        this.menuResource = menuResource;
        return this;
    }

    CABHelper<T> setListener(HelperListener listener) {
        this.listener = listener;
        return this;
    }

    void addItem(T item) {
        selectedItems.add(item);

        // The title is updated only when a bar exists, so items can be added before start().
        if (isVisible()) {
            String title = mContext.getString(R.string.object_chosen, selectedItems.size());
            mActionMode.setTitle(title);
        }

        listener.onItemAdded();
    }

    /**
     * Unlike addItem this needs an active mode; going from 1 item to 0 finishes it, and the
     * destroy callback then clears the set.
     */
    void removeItem(T item) {
        selectedItems.remove(item);

        String title = mContext.getString(R.string.object_chosen, selectedItems.size());
        mActionMode.setTitle(title);

        if (selectedItems.isEmpty()) {
            finish();
        }
    }

    /**
     * Returns the live set itself, which is emptied when the action mode is destroyed.
     */
    public Collection<T> getItems() {
        return selectedItems;
    }

    public void checkItem(final CheckableLayout layout, final T noteItem) {
        ImageButton checkImage = (ImageButton) layout.findViewById(R.id.check_image);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.view_shrink);
        // Changes wait for the animation to end, so the row's checked flag at that moment decides
        // add or remove.
        animation.setAnimationListener(new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (layout.isChecked()) {
                    removeItem(noteItem);
                } else {
                    addItem(noteItem);
                }
                // Flipped after add or remove, so the branch above reads the state from before the
                // tap.
                layout.setChecked(!layout.isChecked());
            }
        });
        checkImage.startAnimation(animation);
    }

    void finish() {
        mActionMode.finish();
    }

    public boolean isVisible() {
        return mActionMode != null;
    }

    void start() {
        mActionMode = ((BaseActivity) mContext).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared before the listener runs, so onDestroy sees empty getItems().
                selectedItems.clear();
                mActionMode = null;
                listener.onDestroy();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Kept for getMenu(); menuResource must already be set through withMenu.
                CABHelper.this.menu = menu;
                mode.getMenuInflater().inflate(menuResource, menu);
                listener.onStart();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                return listener.onActionItemClicked(menuItem);
            }
        });
    }
}
