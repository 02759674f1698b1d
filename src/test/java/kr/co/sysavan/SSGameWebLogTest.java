/*
 * Drives SSGameWebLog after a patcher start and checks two things: rows in the weblog SQLite
 * table, and the JSON bodies the stub log server keeps in WebLogRoutes.received. Each test begins
 * with startWebLog, so the table is empty and no posts are recorded. rows counts rows under an
 * optional WHERE clause. awaitRows and awaitPosts poll with settle for up to ten seconds and then
 * assert, so a timeout fails showing the last count seen.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.WebLogDbHelper;
import kr.co.sysavan.sspatcher.WebLogManager;
import kr.co.sysavan.stub.StubServer;
import kr.co.sysavan.stub.WebLogRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** J17: the game's web log, stored in the weblog table and posted to the log server. */
public class SSGameWebLogTest extends AppTestBase {
    @Test
    public void eventsLoggedOfflineGoInOnePostAndLeaveTheTable() throws Exception {
        startWebLog();
        // The active network is saved here and restored after the offline phase.
        ConnectivityManager cm = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The args attach only to the next event: the first logged row carries stage and the
        // second does not, as checked below.
        SSGameWebLog.addLogArgs("stage", "3");
        SSGameWebLog.sendLog("clear");
        SSGameWebLog.sendLog("retry");
        // Offline, both events are written to the table and nothing is posted.
        assertEquals(2, rows(""));
        assertTrue(WebLogRoutes.received.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, a single post carries the two queued rows and the new one, in the order
        // they were logged.
        SSGameWebLog.sendLog("shop");
        JSONObject data = new JSONObject(awaitPosts(1).get(0));
        assertEquals("cms1", data.getString("cms_id"));
        assertEquals("app1", data.getString("app_id"));
        assertEquals(DeviceIdProvider.getDeviceId(activity), data.getString("id"));
        assertEquals("android", data.getString("os"));
        JSONArray log = data.getJSONArray("log");
        assertEquals(3, log.length());
        assertEquals("clear", log.getJSONObject(0).getString("event"));
        assertEquals("3", log.getJSONObject(0).getString("stage"));
        // time is a local date-time in four-digit-year, two-digit fields form, for example
        // 2000-01-02 03:04:05.
        assertTrue(log.getJSONObject(0).getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("retry", log.getJSONObject(1).getString("event"));
        assertFalse(log.getJSONObject(1).has("stage"));
        assertEquals("shop", log.getJSONObject(2).getString("event"));
        // Rows that were posted are deleted from the table.
        awaitRows("", 0);
    }

    @Test
    public void rowsOfAFailedPostStayQueuedAndGoOnTheNextSend() throws Exception {
        startWebLog();
        // With the server down, the row stays in the table with _status 'queueing' and is not
        // removed.
        StubServer.setDown(true);
        SSGameWebLog.sendLog("first");
        awaitRows(" WHERE _status = 'queueing'", 1);

        StubServer.setDown(false);
        SSGameWebLog.sendLog("second");
        // The next send posts the kept row first, then the new one, in one body.
        JSONArray log = new JSONObject(awaitPosts(1).get(0)).getJSONArray("log");
        assertEquals(2, log.length());
        assertEquals("first", log.getJSONObject(0).getString("event"));
        assertEquals("second", log.getJSONObject(1).getString("event"));
        awaitRows("", 0);
    }

    @Test
    public void theSessionOfAnActivityIsLoggedWhenItStops() throws Exception {
        startWebLog();
        // The web log is the process's: forget earlier tests' activities and 15-minute window.
        WebLogManager log = WebLogManager.Companion.getInstance();
        // nextTtsTime and activities are private fields of the process-wide WebLogManager.
        // Resetting them by reflection keeps earlier tests in the same process from suppressing
        // this test's session event.
        java.lang.reflect.Field window = WebLogManager.class.getDeclaredField("nextTtsTime");
        window.setAccessible(true);
        window.setLong(log, 0L);
        java.lang.reflect.Field started = WebLogManager.class.getDeclaredField("activities");
        started.setAccessible(true);
        ((java.util.Map<?, ?>) started.get(log)).clear();
        // Restarting opens a session, and stopping 1.1 s later closes it, so the posted stime is
        // expected to be at least 1.
        controller.pause().stop().restart();
        Thread.sleep(1100);
        controller.stop();
        JSONObject row = new JSONObject(awaitPosts(1).get(0)).getJSONArray("log").getJSONObject(0);
        assertEquals("tts", row.getString("event"));
        assertTrue(row.getLong("stime") >= 1);
    }

    /** The game starts the patcher, which starts the web log; earlier rows are sent first. */
    private void startWebLog() {
        SSGamePatcher.initPatcher("cms1", "app1");
        awaitGame("SSGamePatcher.onPatchComplete", 1);
        // Start-up posts rows left from earlier tests. Waiting for an empty table and then
        // clearing received keeps those rows out of this test's counts.
        awaitRows("", 0);
        WebLogRoutes.received.clear();
    }

    private long rows(String where) {
        SQLiteDatabase db = new WebLogDbHelper(activity).getReadableDatabase();
        try {
            // where is appended as is, so it must be empty or begin with a space, as in " WHERE
            // _status = 'queueing'".
            return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM weblog" + where, null);
        } finally {
            db.close();
        }
    }

    private void awaitRows(String where, long n) {
        long end = System.currentTimeMillis() + 10_000;
        while (rows(where) != n && System.currentTimeMillis() < end) settle();
        assertEquals(n, rows(where));
    }

    private List<String> awaitPosts(int n) {
        long end = System.currentTimeMillis() + 10_000;
        while (WebLogRoutes.received.size() < n && System.currentTimeMillis() < end) settle();
        assertEquals(n, WebLogRoutes.received.size());
        // The live list is returned, so posts that arrive later also show in it.
        return WebLogRoutes.received;
    }
}
