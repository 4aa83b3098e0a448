/*
 * Base activity that shows a one-time, non-cancelable tip dialog with a subclass-supplied message.
 * The dialog appears on each resume until the user taps its button, which stores true under the
 * subclass's preference key. It is dismissed whenever the activity pauses.
 */
package net.selnelia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public abstract class TipActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses can override showTutorialNow to postpone the tip; the preference flag alone
        // decides whether it has been acknowledged.
        if (showTutorialNow() && !Prefs.getBoolean(this, getTutorialPreferenceKey())) {
            mTutorialDialog = createTutorialDialog();
            mTutorialDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field keeps its old reference after dismissal, so a later resume builds a fresh
        // dialog rather than reusing this one.
        if (mTutorialDialog != null) {
            mTutorialDialog.dismiss();
        }
    }

    private Dialog createTutorialDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(R.string.tutorial_title).setMessage(getTutorialMessage());
        builder.setNeutralButton(R.string.ok_got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs.put(getApplicationContext(), getTutorialPreferenceKey(), true);
                dialog.dismiss();
            }

        });
        return builder.create();
    }

    protected boolean showTutorialNow() {
        return true;
    }

    protected abstract String getTutorialMessage();
    protected abstract String getTutorialPreferenceKey();

    private Dialog mTutorialDialog;
}
