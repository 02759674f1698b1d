/*
 * Collects key/value pairs across calls in one static Hashtable; sendLog then turns them, with the
 * event id and a timestamp, into a JSON string queued on WebLogManager. Pairs are written after
 * event and time, so keys with those names replace them. The map is cleared after every send, even
 * when building the JSON fails.
 */
package kr.co.sysavan;

import java.util.Hashtable;
import java.util.Map;

import kr.co.sysavan.sspatcher.WebLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSGameWebLog {
    private static final Hashtable<String, String> mapLogs;

    public static final SSGameWebLog INSTANCE = new SSGameWebLog();

    static {
        mapLogs = new Hashtable<String, String>();
    }

    private SSGameWebLog() { }

    public static final void addLogArgs(String k, String v) {
        mapLogs.put(k, v);
    }

    public static final void sendLog(String evtId) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("event", evtId);
            jo.put("time", WebLogManager.Companion.currentTimestamp());

            if (!mapLogs.isEmpty()) {
                for (Map.Entry<String, String> entry : mapLogs.entrySet()) {
                    jo.put(entry.getKey(), entry.getValue());
                }
            }

            WebLogManager.Companion.getInstance().enqueueLog(jo.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        mapLogs.clear();
    }
}
