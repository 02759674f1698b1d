/*
 * Checks the two static entries of SSGameAppLaunch. installApp starts a store intent whose data
 * carries an encoded referrer. runApp starts a package's launcher activity only when the package
 * manager can resolve one. Each call is followed by settle(), from AppTestBase, before the started
 * intent is read from the application's shadow.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class SSGameAppLaunchTest extends AppTestBase {
    @Test
    public void installAppOpensTheStorePageWithTheReferrer() {
        SSGameAppLaunch.installApp("googlemarket", "com.example.other", "push", "spring");
        settle();
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The whole referrer is encoded as one query value, so its inner ampersands and equals
        // signs become percent escapes. utm_medium and utm_campaign come from the last two
        // arguments, while utm_source is fixed by the app.
        assertEquals("market://details?id=com.example.other&referrer="
                + Uri.encode("utm_source=app_whoamianimals&utm_medium=push&utm_campaign=spring"), store.getDataString());
    }

    @Test
    public void runAppLaunchesAnInstalledAppAndNotAMissingOne() {
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registering the activity and giving it a MAIN/LAUNCHER filter makes it the package's
        // launcher entry for the shadow package manager.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        SSGameAppLaunch.runApp("com.example.missing", "");
        settle();
        // Null means runApp started nothing for a package the manager does not know.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        SSGameAppLaunch.runApp("com.example.other", "");
        settle();
        assertEquals(main, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }
}
