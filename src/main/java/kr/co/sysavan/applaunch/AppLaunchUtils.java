package kr.co.sysavan.applaunch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import kr.co.sysavan.common.AppInitializer;
import kr.co.sysavan.sspatcher.MarketLauncher;

/**
 * Finds, starts and installs other apps with the AppInitializer's Application. Until
 * setEnabled(true) every call answers false and starts nothing.
 */
public final class AppLaunchUtils {
    private static boolean enabled;

    private AppLaunchUtils() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    private static Context context() {
        return enabled ? AppInitializer.getApplication() : null;
    }

    /** The activity a VIEW of url would open. */
    private static ResolveInfo resolve(Context c, String url) {
        if (c == null || TextUtils.isEmpty(url)) return null;
        return c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
    }

    private static boolean isPackageInstalled(Context c, String pkgName) {
        if (c == null || TextUtils.isEmpty(pkgName)) return false;
        try {
            c.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean start(Context c, Intent i) {
        if (c == null || i == null || i.resolveActivity(c.getPackageManager()) == null) return false;
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
        return true;
    }

    /** True when the package is installed or an app answers the url scheme. */
    public static boolean isInstalled(String pkgName, String urlScheme) {
        Context c = context();
        return isPackageInstalled(c, pkgName) || resolve(c, urlScheme) != null;
    }

    /** pkgName when installed, else the package answering the url scheme, else pkgName. */
    public static String getProperPkgName(String pkgName, String urlScheme) {
        Context c = context();
        if (isPackageInstalled(c, pkgName)) return pkgName;
        ResolveInfo ri = resolve(c, urlScheme);
        return ri != null && ri.activityInfo != null ? ri.activityInfo.packageName : pkgName;
    }

    /** Opens the url scheme in the given package only; false when that package can't open it. */
    public static boolean canRunApp(String urlScheme, String pkgName) {
        return !TextUtils.isEmpty(urlScheme) && start(context(), new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme)).setPackage(pkgName));
    }

    public static boolean launchByUrl(String url) {
        return !TextUtils.isEmpty(url) && start(context(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean launchApp(String pkgName) {
        Context c = context();
        return c != null && !TextUtils.isEmpty(pkgName) && start(c, c.getPackageManager().getLaunchIntentForPackage(pkgName));
    }

    /** Opens appId's page in the store named by market (a MarketLauncher id such as "googlemarket"). */
    public static boolean installByMarket(String market, String appId, MarketLauncher.Referrer referrer) {
        Context c = context();
        MarketLauncher.Market mkt = market == null ? null : MarketLauncher.findMarket(market);
        return c != null && mkt != null && MarketLauncher.INSTANCE.launch(c, mkt, appId, false, true, referrer);
    }
}
