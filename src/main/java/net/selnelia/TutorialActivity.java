/*
 * Base activity that places a subclass layout inside a shared tutorial frame and covers it with a
 * tutorial image overlay until the user dismisses it. onCreate swaps the placeholder view for the
 * subclass layout and looks up the overlay that every later method uses. onResume either shows the
 * overlay with the action bar hidden, or hides it. The close button and the back key both go
 * through hideTutorial, which restores the action bar and stores the seen flag.
 */
package net.selnelia;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public abstract class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_base);
        View childView = findViewById(R.id.content_layout);
        ViewGroup parent = ((ViewGroup)childView.getParent());
        // The placeholder's index is kept so that the inflated layout takes exactly its place
        // among its siblings. attachToRoot is false, so the parent supplies the layout params but
        // addView decides the position.
        int index = parent.indexOfChild(childView);
        parent.removeView(childView);
        childView = getLayoutInflater().inflate(getContentLayout(), parent, false);
        parent.addView(childView, index);
        mTutorialOverlay = findViewById(R.id.tutorial_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showTutorialNow() && !Prefs.getBoolean(this, getPreferenceKey())) {
            // We will show the tutorial for the first time, pop down the action bar
            getAppActionBar().hide();
            // The close button takes focus even in touch mode, which lets it receive focus-driven
            // input while the overlay is up.
            ImageButton closeBtn = (ImageButton)mTutorialOverlay.findViewById(R.id.tutorialClose);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTutorial();
                }
            });
            closeBtn.setFocusableInTouchMode(true);
            closeBtn.requestFocus();
            ImageView tutorialImage = (ImageView)findViewById(R.id.tutorialText);
            tutorialImage.setImageResource(getTutorialImage());
            mTutorialOverlay.setVisibility(View.VISIBLE);
            // Returning true consumes every touch on the overlay, so nothing underneath reacts
            // while the tutorial is shown.
            mTutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            // Reached when the tutorial was already seen or the subclass defers it.
            mTutorialOverlay.setVisibility(View.GONE);
        }
    }

    private void hideTutorial() {
        mTutorialOverlay.setVisibility(View.GONE);
        getAppActionBar().show();
        Prefs.put(this, getPreferenceKey(), true);
    }

    private boolean isTutorialVisible() {
        return mTutorialOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible, back only closes the tutorial instead of leaving the
        // activity.
        if (isTutorialVisible()) {
            hideTutorial();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean showTutorialNow() {
        return true;
    }

    protected abstract int getContentLayout();
    protected abstract int getTutorialImage();
    protected abstract String getPreferenceKey();

    private View mTutorialOverlay;
}
