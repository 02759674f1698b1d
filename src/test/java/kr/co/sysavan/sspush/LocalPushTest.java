/*
 * Checks under Robolectric that local pushes added through the game bridge wait in SSLocalPush's
 * list. A removed push never reaches the notification manager. The kept push posts only once the
 * main looper's clock passes its hour, and then it leaves the list.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import kr.co.sysavan.AppTestBase;
import kr.co.sysavan.SSGameLocalPush;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** J14: the game schedules a local notification; it shows at its time, a removed one never does. */
public class LocalPushTest extends AppTestBase {
    @Test
    public void scheduledNotificationFiresAtItsTimeAndRemovedOneDoesNot() throws Exception {
        // With auto-schedule on, ShadowAlarmManager delivers the pushes' alarms on the main
        // looper, so they fire when the idleFor calls below move the clock past their time.
        ShadowAlarmManager.setAutoSchedule(true);
        // The bridge takes the time as text in yyyyMMddHHmmss form, here now plus 3,600,000 ms,
        // which is one hour.
        String inAnHour = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 3_600_000));
        SSGameLocalPush.addLocalPush("daily", inAnHour, "Come back and play!", 0, "");
        SSGameLocalPush.addLocalPush("gone", inAnHour, "never shown", 0, "");
        long end = System.currentTimeMillis() + 10_000; // the bridge schedules off the caller's thread
        while (SSLocalPush.getLocalPushes(activity).size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(2, SSLocalPush.getLocalPushes(activity).size());
        SSGameLocalPush.removeLocalPush("gone");

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // After 59 minutes the hour has not come, so nothing may be posted yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Two more minutes makes 61 minutes in all, past the hour, so only the push not removed
        // must post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Come back and play!", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The push that fired is dropped from the list.
        assertEquals(0, SSLocalPush.getLocalPushes(activity).size());
    }
}
