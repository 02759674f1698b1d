package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the registered PushConfig and the push state the game sets (on/off, badge count) in the
 * app's preferences, so registration at a later start reads them back.
 */
public final class PushRegistrar {
    static final String PREFS = "sspush";
    static final String KEY_ENABLED = "enabled";
    static final String KEY_BADGE = "badge";

    private static PushConfig config;

    private PushRegistrar() {
    }

    /** A state stored by setPushEnabled wins over the config's default. */
    public static void register(PushConfig conf) {
        SharedPreferences prefs = prefs(conf.context);
        conf.enabled = prefs.getBoolean(KEY_ENABLED, conf.enabled);
        prefs.edit().putBoolean(KEY_ENABLED, conf.enabled).apply();
        config = conf;
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (config != null) config.enabled = enabled;
    }

    public static void setBadgeCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_BADGE, count).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
