/*
 * Installs multidex while the base context is attached, then runs AppSetup.init from onCreate,
 * before any activity of the process is created.
 */
package kr.co.sysavan.whoamianimals;

import android.app.Application;
import android.content.Context;

public final class MainApplication extends Application {
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        androidx.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSetup.INSTANCE.init(this);
    }
}
