package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Stand-in for the sign-in SDK's IdClient (the sign-in service is not rebuilt): the same signed-in
 * state as PinkfongId. checkGeoIp answers the device's country.
 */
public final class IdClient {
    private static IdClient instance;
    private final Context context;
    private final PinkfongId pinkfongId;
    private ServerEnvironment environment;

    private IdClient(Context context) {
        this.context = context;
        this.pinkfongId = PinkfongId.getInstance(context);
    }

    public static synchronized IdClient getInstance(Context context) {
        if (instance == null) instance = new IdClient(context.getApplicationContext());
        return instance;
    }

    public void setServerEnvironment(ServerEnvironment environment) {
        this.environment = environment;
    }

    public void signIn(Activity activity, int requestCode) {
        pinkfongId.login(activity, requestCode);
    }

    public void signUp(Activity activity, int requestCode) {
        pinkfongId.login(activity, requestCode);
    }

    public void openMyInfo(Activity activity, int requestCode) {
        pinkfongId.login(activity, requestCode);
    }

    public void signOut(SdkResultCallback callback) {
        pinkfongId.signOut();
        callback.onResult(new SdkResult(true, null, false, null));
    }

    public boolean isAuthorized() {
        return pinkfongId.isSignedIn();
    }

    public String getUserEmail() {
        return pinkfongId.getUserEmail();
    }

    /** Answers on the main thread, as the service's reply would arrive. */
    public void checkGeoIp(GeoIpCallback callback) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        String country = locale.getCountry();
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new GeoIpResult(country, !country.isEmpty())));
    }
}
