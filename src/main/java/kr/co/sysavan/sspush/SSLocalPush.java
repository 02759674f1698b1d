/*
 * Schedules local notifications and keeps each one, as JSON under its request code, in private
 * preferences until LocalPushReceiver shows it or removeLocalPush drops it. addLocalPush saves the
 * entry before setting the alarm, and both steps use the PendingIntent from pendingIntent. A later
 * call with the same code therefore overwrites both the entry and the alarm. get rebuilds a
 * LocalPushInfo from one entry, and getLocalPushes collects them all.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules local notifications with AlarmManager (LocalPushReceiver shows them) and keeps the
 * list of those still pending in the app's preferences, one entry a request code.
 */
public final class SSLocalPush {
    static final String PREFS = "sspush_local";
    /**
     * The action is part of the intent's identity, so add and remove build matching
     * PendingIntents.
     */
    static final String ACTION = "kr.co.sysavan.sspush.LOCAL_PUSH";
    static final String EXTRA_REQ_CODE = "reqCode";

    private SSLocalPush() {
    }

    /** Replaces any notification pending under the same request code. */
    public static void addLocalPush(Context context, LocalPushInfo info) {
        JSONObject o = new JSONObject();
        try {
            // A null picturePath removes "picture" from the object rather than storing null, so
            // get reads it back as an empty string.
            o.put("time", info.calendar.getTimeInMillis()).put("msg", info.msg).put("json", info.json)
                    .put("picture", info.picturePath).put("silent", info.silent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // commit writes before the alarm is set, so the receiver finds the entry even if the alarm
        // fires at once.
        prefs(context).edit().putString(String.valueOf(info.reqCode), o.toString()).commit();
        // Elapsed time, not wall time: the alarm fires after the delay the wall clock gives now.
        long delay = Math.max(0, info.calendar.getTimeInMillis() - System.currentTimeMillis());
        // For example, a time 60 000 ms ahead fires at elapsedRealtime() + 60 000, and a past time
        // gives delay 0 and fires as soon as possible. From API 19, set is inexact, so delivery
        // may come later.
        alarms(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay,
                pendingIntent(context, info.reqCode));
    }

    public static void removeLocalPush(Context context, int reqCode) {
        // Builds the PendingIntent matching the one addLocalPush used, creating it if needed, so
        // both the alarm and the intent itself can be cancelled.
        PendingIntent pi = pendingIntent(context, reqCode);
        alarms(context).cancel(pi);
        pi.cancel();
        prefs(context).edit().remove(String.valueOf(reqCode)).commit();
    }

    /** The notifications scheduled and not shown yet. */
    public static List<LocalPushInfo> getLocalPushes(Context context) {
        List<LocalPushInfo> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            // Every key was written from an int, so parseInt succeeds; entries that no longer
            // parse are left out.
            LocalPushInfo info = get(context, Integer.parseInt(e.getKey()));
            if (info != null) list.add(info);
        }
        return list;
    }

    static LocalPushInfo get(Context context, int reqCode) {
        String s = prefs(context).getString(String.valueOf(reqCode), null);
        if (s == null) return null;
        try {
            JSONObject o = new JSONObject(s);
            Calendar cal = Calendar.getInstance();
            // A missing or non-numeric time throws, and the entry then counts as absent; the other
            // fields fall back to empty text or false.
            cal.setTimeInMillis(o.getLong("time"));
            return new LocalPushInfo(reqCode, cal, o.optString("msg"), o.optString("json"), o.optString("picture"),
                    o.optBoolean("silent"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static PendingIntent pendingIntent(Context context, int reqCode) {
        // Extras are not compared when PendingIntents are matched, but the action, the explicit
        // class and the request code are; FLAG_UPDATE_CURRENT refreshes the reqCode extra.
        Intent intent = new Intent(ACTION).setClass(context, LocalPushReceiver.class).putExtra(EXTRA_REQ_CODE, reqCode);
        return PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
