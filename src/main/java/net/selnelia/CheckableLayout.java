/*
 * Tracks a checked flag and shows it in the drawables. setChecked stores the flag and calls
 * refreshDrawableState, which calls back into onCreateDrawableState. That method reserves one
 * extra slot and fills it with state_checked only while the flag is set.
 */
package net.selnelia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * Row layout that keeps a checked state and shows it through state_checked in its drawables.
 */
public class CheckableLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Without this refresh the background keeps its old look until some other state change
        // redraws it.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One slot more than asked for leaves room for the merged state_checked entry.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
