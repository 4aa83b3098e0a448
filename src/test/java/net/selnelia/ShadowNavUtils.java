package net.selnelia;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric does not shadow Activity.navigateUpTo, which NavUtils calls: this does the
 * platform's part, going up to the parent named in the manifest, clearing the screens above it.
 */
@Implements(NavUtils.class)
public class ShadowNavUtils {

    @Implementation
    public static void navigateUpTo(Activity activity, Intent upIntent) {
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(upIntent);
        activity.finish();
    }
}
