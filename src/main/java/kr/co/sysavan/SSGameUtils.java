/*
 * Static helpers for native game code: device and app details, a customer-support email, network
 * state, opening a browser, times as 14-digit yyyyMMddHHmmss strings, and ending the app.
 * setApplication and setActivity supply the contexts, and methods that need them return a default
 * or do nothing while they are unset. Network type comes from Patcher and device details from
 * WebLogManager.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.common.AppInitializer;
import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.WebLogManager;

public final class SSGameUtils {
    private static Activity act;
    private static Application app;

    public static final SSGameUtils INSTANCE = new SSGameUtils();

    public enum SSGameNetworkState {
        SSGameNetworkStateNone, SSGameNetworkStateAirplane, SSGameNetworkStateWifi, SSGameNetworkState3G
    }


    private SSGameUtils() { }

    public static final String appNameForEmail() {
        try {
            Application application = app;
            if (application != null) {
                // Reads the app label through its string resource id; any exception or an unset
                // app leads to the fixed name below.
                return application.getString(application.getApplicationInfo().labelRes);
            }
        }
        catch (Exception e) {
        }

        return "Example C/S";
    }

    public static final String deviceInfoForEmail() {
        Patcher.NetworkType networkType = Patcher.Companion.getInstance().getNetworkType();
        String networkTypeStr = "";

        // Airplane and None both read as no network; any other type leaves the field empty in the
        // report.
        if (networkType == Patcher.NetworkType.Airplane || networkType == Patcher.NetworkType.None) {
            networkTypeStr = "NoNetwork";
        } else if (networkType == Patcher.NetworkType.ThreeG) {
            networkTypeStr = "3G/LTE";
        } else if (networkType == Patcher.NetworkType.Wifi) {
            networkTypeStr = "WiFi";
        }

        WebLogManager.LogInfo m = WebLogManager.Companion.getInstance().getLogInfo();
        long su = SSGameContentProxy.getFreeSpace();

        // Locale.US keeps the %d storage figure in ASCII digits whatever the device locale.
        return String.format(Locale.US, "AppName: %s\nVersion: %s\nStore: %s\nDevice: %s\nOS: %s\nOS Version: %s\nCountry: %s\nNetworkState: %s\nAvailableStorage: %d", appNameForEmail(), m.getAppVersion(), "googlemarket", m.getDevice(), m.getOs(), m.getOsVersion(), m.getCountry(), networkTypeStr, su);
    }

    public static final void setApplication(Application application) {
        app = application;
    }

    public static final void setActivity(Activity activity) {
        act = activity;
    }

    public static final String getUniqueDeviceId() {
        Application application = app;
        // Without an application there is no context to pass to DeviceIdProvider, so an empty id
        // is returned.
        if (application == null) {
            return "";
        }
        Context applicationContext = application.getApplicationContext();
        return DeviceIdProvider.INSTANCE.getDeviceId(applicationContext);
    }

    public static final int getTimeZoneOffsetInSec() {
        // getRawOffset ignores daylight saving; at UTC+9 it is 32400000 ms, giving 32400.
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    public static final boolean getIsTVMode() {
        return AppInitializer.isTVMode();
    }

    public static final String getAppVersion() {
        try {
            Application application = app;
            if (application != null) {
                // Any exception, such as a failed package lookup, or an unset app falls through to
                // the fixed version below.
                return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
            }
        }
        catch (Exception e) {
        }

        return "0.0";
    }

    public static final String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static final String getDevice() {
        return Build.DEVICE;
    }

    public static final String getOSVersion() {
        return Build.VERSION.RELEASE.toString();
    }

    public static final void openWebPage(String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        if (act != null) {
            act.startActivity(intent);
        }
    }

    /**
     * to, subject and body must be non-null, since length() is called on each. An empty to or
     * subject gets a default; device info goes after a dashed separator, with a blank line before
     * it when body has text. The result is false only when startActivity throws; with no activity
     * set nothing opens and true is still returned.
     */
    public static final boolean sendCSEmail(String to, String subject, String body, boolean includeDeviceInfo) {
        boolean res = true;

        if (to.length() == 0) {
            to = "support@mail.example";
        }

        if (subject.length() == 0) {
            subject = appNameForEmail();
        }

        if (includeDeviceInfo) {
            if (body.length() == 0) {
                body = String.format("\n--------\n%s", deviceInfoForEmail());
            } else {
                body = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
            }
        }

        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("message/rfc822");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{to});
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.putExtra("android.intent.extra.TEXT", body);
            if (act != null) {
                act.startActivity(intent);
            }
        }
        catch (Exception e) {
            res = false;
        }

        return res;
    }

    public static final int getNetworkState() {
        Patcher.NetworkType netType = Patcher.Companion.getInstance().getNetworkType();
        SSGameNetworkState nws = SSGameNetworkState.SSGameNetworkStateNone;

        // Airplane counts only while disconnected; any connected state other than 3G reaches the
        // last test and reads as Wifi, so an Airplane type while connected gives Wifi. Returned
        // ordinals are 0 None, 1 Airplane, 2 Wifi, 3 3G.
        if (netType == Patcher.NetworkType.Airplane && !Patcher.Companion.getInstance().isNetworkConnected()) {
            nws = SSGameNetworkState.SSGameNetworkStateAirplane;
        } else if (netType == Patcher.NetworkType.ThreeG) {
            nws = SSGameNetworkState.SSGameNetworkState3G;
        } else if (netType == Patcher.NetworkType.Wifi || Patcher.Companion.getInstance().isNetworkConnected()) {
            nws = SSGameNetworkState.SSGameNetworkStateWifi;
        }

        return nws.ordinal();
    }

    public static final double timeFrom1970() {
        // The division is done in long, so the fraction of a second is dropped before the value
        // widens to double.
        return System.currentTimeMillis() / 1000;
    }

    public static final String convertTimeFrom1970Time(double time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Seconds are scaled to milliseconds and formatted in the default time zone; 90.5 becomes
        // 90500 ms.
        long currentTime = (long) (time * 1000);
        Date date = new Date(currentTime);
        String logTime = sdf.format(date);

        return logTime;
    }

    public static final String getLocalTimeWithDelta(int deltaSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The 1000L literal makes the product long, so a large deltaSeconds cannot overflow int; a
        // delta of 3600 gives the local time one hour ahead.
        long currentTime = System.currentTimeMillis() + deltaSeconds * 1000L;
        Date date = new Date(currentTime);
        String logTime = sdf.format(date);

        return logTime;
    }

    public static final int getElapsedTimeInSec(String startTime, String endTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        int rt = 0;

        try {
            long st = df.parse(startTime).getTime();
            long et = df.parse(endTime).getTime();

            // A parse failure on either string returns 0; the result is negative when end precedes
            // start, and two times one minute apart give 60.
            rt = (int) ((et - st) / 1000);
        }
        catch (ParseException e) {
        }

        return rt;
    }

    public static final String getTimeWithDelta(String startTime, int deltaSecond) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String rt;

        try {
            // Parsed as local time, shifted by the delta and formatted back; a string that fails
            // to parse yields an empty string.
            long originTime = df.parse(startTime).getTime() + deltaSecond * 1000L;

            rt = df.format(new Date(originTime));
        }
        catch (ParseException e) {
            rt = "";
        }

        return rt;
    }

    public static final void terminateApp() {
        Activity activity = act;
        if (activity != null) {
            activity.moveTaskToBack(true);
            activity.finish();
        }

        // The process is killed whether or not an activity was set, so no code after this call
        // runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public final Activity getAct() {
        return act;
    }

    public final Application getApp() {
        return app;
    }

    public final void setAct(Activity act) {
        SSGameUtils.act = act;
    }

    public final void setApp(Application app) {
        SSGameUtils.app = app;
    }
}
