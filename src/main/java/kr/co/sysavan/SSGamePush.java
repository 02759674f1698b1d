/*
 * Keeps an Application and forwards push enabling, disabling and the badge count to PushRegistrar;
 * each of these calls does nothing until setApplication or setApp has stored one. Both setters
 * write the same field.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.PushRegistrar;

public final class SSGamePush {
    private static Application app;

    public static final SSGamePush INSTANCE = new SSGamePush();


    private SSGamePush() { }

    public static final void setApplication(Application application) {
        SSGamePush.app = application;
    }

    public static final void registerPush() {
        Application application = app;
        if (application != null) {
            PushRegistrar.setPushEnabled(application, true);
        }
    }

    public static final void unregisterPush() {
        Application application = app;
        if (application != null) {
            PushRegistrar.setPushEnabled(application, false);
        }
    }

    public static final void setBadgeCnt(int cnt) {
        Application application = app;
        if (application != null) {
            // The count is passed on unchanged; no range check is done here.
            PushRegistrar.setBadgeCount(application, cnt);
        }
    }

    public final Application getApp() {
        return app;
    }

    public final void setApp(Application app) {
        SSGamePush.app = app;
    }
}
