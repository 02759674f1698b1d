/*
 * Keeps single typed values in one app-private preferences file. Every call fetches the file
 * through AppInitializer, so AppInitializer.init must run first; before that getApplication is
 * null and prefs() throws NullPointerException.
 */
package kr.co.sysavan.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Saved key/values in the SharedPreferences file "property" of the AppInitializer's Application.
 * Writes are applied in the background.
 */
public final class PropertyStore {
    private PropertyStore() {
    }

    private static SharedPreferences prefs() {
        return AppInitializer.getApplication().getSharedPreferences("property", Context.MODE_PRIVATE);
    }

    /** Logs every stored key and value. */
    public static void dump() {
        // getAll gives a snapshot, so later writes do not change a running dump.
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            Log.d("PropertyStore", e.getKey() + " = " + e.getValue());
        }
    }

    public static boolean getBool(String key, boolean def) {
        // Returns def when the key is absent. A key stored under another type makes these getters
        // throw ClassCastException.
        return prefs().getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void setBool(String key, boolean value) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // value. Each setter writes separately.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void setFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
