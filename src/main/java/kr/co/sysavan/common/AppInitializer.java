package kr.co.sysavan.common;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Keeps the Application the bridges hand over (SSGameAppLaunch, SSGameProperty) and answers the
 * app-wide questions they ask.
 */
public final class AppInitializer {
    private static Application app;

    private AppInitializer() {
    }

    public static void init(Application application) {
        app = application;
    }

    /** The Application given to init; null before. */
    public static Application getApplication() {
        return app;
    }

    /** True when the device runs in television UI mode; false before init. */
    public static boolean isTVMode() {
        if (app == null) return false;
        UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
