/*
 * A RelativeLayout whose touch handling can be switched off at runtime: while touchDisabled is
 * set, both dispatch and interception report every event as consumed, so neither the layout nor
 * its children react to it.
 */
package net.selnelia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutToggleTouch extends RelativeLayout {
    /**
     * Starts false, so touches pass through normally until setTouchDisabled(true) is called.
     */
    boolean touchDisabled;

    public RelativeLayoutToggleTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchDisabled) {
        	return true;
        } else {
        	return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (touchDisabled) {
        	return true;
        } else {
        	return super.onInterceptTouchEvent(ev);
        }
    }

    public void setTouchDisabled(boolean touchDisabled) {
        this.touchDisabled = touchDisabled;
    }
}
