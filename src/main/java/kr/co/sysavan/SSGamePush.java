package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.PushRegistrar;

/**
 * Thin wrapper over PushRegistrar. Every call does nothing until setApplication has supplied an
 * Application.
 */
public final class SSGamePush {
    private static Application app;

    public static final SSGamePush INSTANCE = new SSGamePush();


    private SSGamePush() { }

    public static final void setApplication(Application application) {
        SSGamePush.app = application;
    }

    public static final void registerPush() {
        Application it = app;
        if (it != null) {
            PushRegistrar.setPushEnabled(it, true);
        }
    }

    public static final void unregisterPush() {
        Application it = app;
        if (it != null) {
            PushRegistrar.setPushEnabled(it, false);
        }
    }

    public static final void setBadgeCnt(int cnt) {
        Application it = app;
        if (it != null) {
            PushRegistrar.setBadgeCount(it, cnt);
        }
    }

    public final Application getApp() {
        return app;
    }

    public final void setApp(Application app) {
        SSGamePush.app = app;
    }
}
