/*
 * Starts the About activities from intents and checks what they load and show. The checks cover
 * each tab's URL, title image and selection state, the parent screen's title and URL for the new
 * and old intent forms, and the old form's header and close button. They also cover how phone, SMS
 * and mail links are handled and which layout each orientation shows. Images are compared by the
 * file resource behind each drawable id. A tab event counts as logged when it appears either in
 * the sent web log data or in the local weblog table.
 */
package kr.co.sysavan.sspabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.List;
import java.util.Locale;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.sspatcher.WebLogDbHelper;
import kr.co.sysavan.stub.WebLogRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** J29: the About screens, started by intent. */
public class AboutTest extends AppTestBase {
    /**
     * Base of every URL passed in; each tab URL is this base plus the tab name.
     */
    private static final String SITE = "https://about.example/";

    private static String loaded(android.app.Activity a) {
        // Gives the last URL the WebView was asked to load, not what it rendered.
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** The image file behind a drawable id (the code's names are aliases). */
    private static int file(int drawable) {
        // getValue with resolveRefs true follows alias references to the final resource, so an
        // alias drawable and its target give the same id.
        TypedValue v = new TypedValue();
        RuntimeEnvironment.getApplication().getResources().getValue(drawable, v, true);
        return v.resourceId;
    }

    private static int title(android.app.Activity a) {
        return image(a, R.id.titleImage);
    }

    private static int image(android.app.Activity a, int view) {
        // getCreatedFromResId gives the id the ImageView's drawable was created from, resolved to
        // its file in the same way as the expected id.
        return file(shadowOf(((ImageView) a.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    /** Logged: queued in the web log's table or already posted to the log server. */
    private boolean logged(String event) throws InterruptedException {
        // Matching the name with its quotes keeps an event whose name merely contains this one
        // from counting.
        String quoted = "\"" + event + "\"";
        // Posted data is checked before the table on each pass, for up to ten seconds, since the
        // event may be queued first and sent later.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (String data : WebLogRoutes.received) if (data.contains(quoted)) return true;
            // A new helper and database are opened on each pass and closed in finally, so every
            // pass reads the current rows.
            SQLiteDatabase db = new WebLogDbHelper(activity).getReadableDatabase();
            try {
                // The quoted event wrapped in % matches any row whose _data contains it.
                if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM weblog WHERE _data LIKE ?", new String[] {"%" + quoted + "%"}) > 0) return true;
            } finally {
                db.close();
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void eachTabLoadsItsUrlAndLogsItsEvent() throws Exception {
        // Waiting for one onPatchComplete message to the game ensures the start has finished
        // before older log data is cleared.
        SSGamePatcher.initPatcher("cms1", "app1"); // the game's start, which starts the web log
        awaitGame("SSGamePatcher.onPatchComplete", 1);
        // Cleared so that only events from this test's taps are found in the posted data.
        WebLogRoutes.received.clear();
        String[] tabs = {"recommend", "notice", "staff", "ssbooks"};
        Intent start = new Intent(activity, AboutActivity.class);
        for (String t : tabs) start.putExtra(t + "_url", SITE + t);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, start).setup().get();
        // The notice tab is the one loaded on start, before any tap.
        assertEquals(SITE + "notice", loaded(about));

        View port = about.findViewById(R.id.rootPort);
        // Only the root visible for the current orientation holds the tabs the player can tap.
        View root = port.getVisibility() == View.VISIBLE ? port : about.findViewById(R.id.rootLand);
        int[] ids = {R.id.tabRecommend, R.id.tabNotice, R.id.tabStaff, R.id.tabSsbooks};
        // Parallel arrays: index k of tabs, ids and images describes the same tab.
        int[] images = {R.drawable.drawableRecommend, R.drawable.drawableNotice, R.drawable.drawableStaff, R.drawable.drawableSsbooks};
        for (int k = 0; k < tabs.length; k++) {
            root.findViewById(ids[k]).performClick();
            assertEquals(SITE + tabs[k], loaded(about));
            assertEquals(file(images[k]), title(about));
            assertTrue(root.findViewById(ids[k]).isSelected());
            // The tab name is the assertion message, so a failure names the tab.
            assertTrue(tabs[k], logged("ab_" + tabs[k]));
        }
    }

    @Test
    public void parentScreenPicksTitleImageAndUrlForNewAndOldForm() {
        // In the new form, the title image comes from title and lang (privacy with ko gives
        // privacyKo), and the URL is loaded as given.
        Intent form = new Intent(activity, AboutParentActivity.class).putExtra("type", "new")
                .putExtra("title", "privacy").putExtra("lang", "ko").putExtra("url", SITE + "privacy");
        AboutParentActivity parent = Robolectric.buildActivity(AboutParentActivity.class, form).setup().get();
        assertEquals(file(R.drawable.privacyKo), title(parent));
        assertEquals(SITE + "privacy", loaded(parent));

        Intent old = new Intent(activity, AboutParentActivity.class).putExtra("url", SITE + "terms?v=2");
        parent = Robolectric.buildActivity(AboutParentActivity.class, old).setup().get();
        // In the old form, the device's default language is appended as a language parameter,
        // joined with & because the URL already has a query.
        assertEquals(SITE + "terms?v=2&language=" + Locale.getDefault().getLanguage(), loaded(parent));
    }

    @Test
    public void oldFormShowsItsHeaderAndACloseButtonThatCloses() {
        Intent old = new Intent(activity, AboutParentActivity.class).putExtra("url", SITE + "terms");
        AboutParentActivity parent = Robolectric.buildActivity(AboutParentActivity.class, old).setup().get();
        assertEquals(file(R.drawable.about_header), image(parent, R.id.headerView));
        assertEquals(file(R.drawable.about_close), image(parent, R.id.closeButton));
        parent.findViewById(R.id.closeButton).performClick();
        // Clicking close must finish the activity.
        assertTrue(parent.isFinishing());
    }

    @Test
    public void mailtoLinkStartsMailWithAddressAndDeviceReport() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(activity, AboutActivity.class)).setup().get();
        WebView web = about.findViewById(R.id.webView);
        // A true return means the screen handled the mailto link itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@about.example"));
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@about.example", mail.getDataString());
        // Only the start of the body is checked: the package name followed by the opening
        // parenthesis of the device report.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("PkgName: " + about.getPackageName() + "("));
    }

    @Test
    public void phoneSmsAndMailLinksWithNoAppForThemDoNothing() {
        // a tablet: no dialer, messaging or mail app
        shadowOf(activity.getApplication()).checkActivities(true);
        android.app.Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent(activity, AboutActivity.class)).setup().get();
        android.app.Activity parent = Robolectric.buildActivity(AboutParentActivity.class,
                new Intent(activity, AboutParentActivity.class).putExtra("url", SITE + "terms")).setup().get();
        for (android.app.Activity screen : List.of(about, parent)) {
            WebView web = screen.findViewById(R.id.webView);
            for (String link : List.of("tel:021234567", "sms:021234567", "mailto:help@about.example")) {
                // Each link must still be reported as handled without throwing, so a missing app
                // neither crashes the screen nor sends the WebView to the link.
                assertTrue(link, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            }
        }
    }

    @Test
    public void eachOrientationShowsItsOwnLayout() {
        AboutActivity port = Robolectric.buildActivity(AboutActivity.class, new Intent(activity, AboutActivity.class)).setup().get();
        assertEquals(View.VISIBLE, port.findViewById(R.id.rootPort).getVisibility());
        assertEquals(View.GONE, port.findViewById(R.id.rootLand).getVisibility());
        // The plus sign adds landscape to the current qualifiers; only activities built after this
        // line get the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        AboutActivity land = Robolectric.buildActivity(AboutActivity.class, new Intent(activity, AboutActivity.class)).setup().get();
        assertEquals(View.VISIBLE, land.findViewById(R.id.rootLand).getVisibility());
        assertEquals(View.GONE, land.findViewById(R.id.rootPort).getVisibility());
    }
}
