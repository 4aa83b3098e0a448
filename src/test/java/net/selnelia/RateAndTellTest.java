/*
 * Robolectric tests of the rating prompt and the tell-a-friend share on the main screen. launch
 * fakes the launch history by writing the first-seen date and launch counter to Prefs before
 * starting MainActivity. rateDialog yields the latest alert only while it is showing. The tests
 * check when the prompt appears, what each button records, and the chooser built for sharing.
 */
package net.selnelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RateAndTellTest extends AppTestBase {

    /** Starts MainActivity as the given launch, first seen the given number of days ago. */
    private MainActivity launch(int launch, int daysSinceFirstSeen) {
        // Clears dialogs from earlier launches in the same test so a stale prompt is not found.
        ShadowAlertDialog.reset();
        Prefs.put(RuntimeEnvironment.getApplication(), Prefs.FIRST_SEEN_DATE,
                Util.toISOString(new Date(new Date().getTime() - daysSinceFirstSeen * NoteListTest.DAY)));
        // Stored as launch - 1, so the start below counts as launch number launch.
        Prefs.put(RuntimeEnvironment.getApplication(), Prefs.NUM_LAUNCHES, launch - 1);
        return start(MainActivity.class, StartTest.launchIntent()).get();
    }

    private static AlertDialog rateDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Null when there is no dialog or it was dismissed, so assertNull can express "no prompt".
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void everyTenthLaunchAfterFiveDaysAsksUntilAnswered() {
        launch(10, 4);
        assertNull("not within five days", rateDialog());
        launch(11, 6);
        assertNull("not on the 11th launch", rateDialog());

        // Launch 10 after six days asks. Neutral logs an Analytics entry naming rating_prompt and
        // records no answer, so launch 20 asks again.
        launch(10, 6);
        rateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("rating_prompt"));

        launch(20, 6);
        // Negative sets RATE_REJECTED, after which launch 30 shows nothing.
        rateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Prefs.getBoolean(RuntimeEnvironment.getApplication(), Prefs.RATE_REJECTED));

        launch(30, 6);
        assertNull(rateDialog());
    }

    @Test
    public void okOpensTheStorePageAndIsNotAskedAgain() {
        // With activity checking on, no activity resolves the store intent, so OK must not mark
        // the rating completed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch(10, 6);
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse("no app store to open", Prefs.getBoolean(RuntimeEnvironment.getApplication(), Prefs.RATE_COMPLETED));

        // With checking off, the intent counts as started, and RATE_COMPLETED is set.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        MainActivity main = launch(10, 6);
        rateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=net.selnelia", market.getDataString());
        assertTrue(Prefs.getBoolean(main, Prefs.RATE_COMPLETED));
        // Once rating is completed, triggerRateDialog returns false.
        assertFalse(main.triggerRateDialog());
    }

    @Test
    public void tellAFriendOffersTheMessageToSend() {
        MainActivity main = launch(1, 0);
        shadowOf(main).clickMenuItem(R.id.actionTAF);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as EXTRA_INTENT, carrying the localized message
        // and subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.taf_msg), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(main.getString(R.string.taf_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
