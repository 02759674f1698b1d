/*
 * Opens an app's page in a chosen app store. findMarket guesses the store from an identifier
 * string. launch tries a store-specific intent and, if asked, falls back to a web page. Referrer
 * builds the utm_* query that Google Play receives as its referrer. Each launch helper catches the
 * exception from startActivity, logs it and returns false instead of throwing.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

public final class MarketLauncher {
    public static final MarketLauncher INSTANCE = new MarketLauncher();

    private MarketLauncher() {}

    /**
     * Each store carries the lowercase token that findMarket searches for in an identifier.
     */
    public enum Market {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360"),
        /**
         * This token is spelled unkown, so findMarket matches that spelling. marketName returns
         * unknown only for a null market.
         */
        UNKNOWN("unkown");

        private final String marketId;

        Market(final String marketId) {
            this.marketId = marketId;
        }

        public final String getMarketId() {
            return this.marketId;
        }
    }

    /**
     * Returns unknown for null, so callers may pass a null market here.
     */
    public final static String marketName(Market mkt) { return (mkt == null) ? "unknown" : mkt.getMarketId(); }

    /**
     * Searches in two passes, each in enum order: first for a token preceded by an underscore,
     * then for the bare token anywhere. For example, abc_android_googlemarket matches GOOGLEPLAY
     * in the first pass, while xiaomistore has no underscore and matches XIAOMI only in the
     * second. Returns null when nothing matches. A null cmsId throws NullPointerException.
     */
    public final static MarketLauncher.Market findMarket(final String cmsId) {
        // Locale.US keeps the lowercasing the same whatever the device locale is, for example a
        // Turkish locale.
        final String lowerId = cmsId.toLowerCase(Locale.US);

        // The underscore pass lets a token after a separator win over an earlier enum token found
        // elsewhere. With amazon_xiaomi this pass finds _xiaomi and returns XIAOMI, where the bare
        // pass alone would return AMAZON.
        for (final Market mkt : Market.values()) {
            if (lowerId.contains("_" + marketName(mkt)))
                return mkt;
        }

        for (final Market mkt : Market.values()) {
            if (lowerId.contains(marketName(mkt)))
                return mkt;
        }

        return null;
    }

    /**
     * Holds the three utm fields, all starting empty. An empty medium or campaign is left out of
     * the query, and an empty source falls back to defaultSource. buildQuery calls length() on
     * each field, so none may be set to null.
     */
    public static final class Referrer {
        public static final Companion Companion = new Companion();

        private String source;
        private String medium;
        private String campaign;

        public Referrer() {
            source = "";
            medium = "";
            campaign = "";
        }

        public final String getSource() {
            return this.source;
        }

        public final void setSource(String source) {
            this.source = source;

        }

        public final String getMedium() {
            return this.medium;
        }

        public final void setMedium(String medium) {
            this.medium = medium;

        }

        public final String getCampaign() {
            return this.campaign;
        }

        public final void setCampaign(String campaign) {
            this.campaign = campaign;

        }

        public static final class Companion {
            private Companion() {}

            /**
             * Example: "kr.co.sysavan.foo_android_googlemarket" gives "app_foo". 14 is the
             * length of "kr.co.sysavan." and 21 the length of "_android_googlemarket". Other
             * package names are kept whole.
             */
            public final String defaultSource(Context c) {
                String pkgName = c.getPackageName();
                // The prefix and suffix checks are independent. For example,
                // com.x_android_googlemarket loses only its suffix and gives app_com.x.
                if (pkgName.startsWith("kr.co.sysavan.")) {
                    pkgName = pkgName.substring(14);
                }

                if (pkgName.endsWith("_android_googlemarket")) {
                    pkgName = pkgName.substring(0, pkgName.length() - 21);
                }

                return "app_" + pkgName;
            }

            /**
             * A null referrer gives an empty string. Otherwise utm_source always appears, followed
             * by medium and campaign only when they are non-empty, each value Uri-encoded. For
             * example, with package kr.co.sysavan.foo, an empty source, medium banner and campaign
             * spring, the result is utm_source=app_foo&utm_medium=banner&utm_campaign=spring.
             */
            public final String buildQuery(Context c, Referrer referrer) {
                return referrer == null ? ""
                        : "utm_source=" + Uri.encode(referrer != null && referrer.getSource().length() > 0 ? referrer.getSource() : Referrer.Companion.defaultSource(c))
                        + (referrer != null && referrer.getMedium().length() > 0 ? "&utm_medium=" + Uri.encode(referrer.getMedium()) : "")
                        + (referrer != null && referrer.getCampaign().length() > 0 ? "&utm_campaign=" + Uri.encode(referrer.getCampaign()) : "");
            }
        }
    }

    /**
     * Dispatches on the market, and UNKNOWN launches nothing. A web URL is tried only when the
     * store intent fails and fallback is set. Only GOOGLEPLAY and AMAZON have such a URL. The
     * referrer reaches only Google Play. A null mkt throws NullPointerException from the switch.
     */
    public final boolean launch(final Context c, final Market mkt, final String pkgName, boolean autoInstall, boolean fallback, Referrer referrer) {
        boolean launched = false;

        switch (mkt) {
            case GOOGLEPLAY:
                launched = launchGooglePlay(c, pkgName, autoInstall, referrer);
                break;
            case SAMSUNG:
                launched = launchSamsungApps(c, pkgName, autoInstall);
                break;
            case AMAZON:
                launched = launchAmazon(c, pkgName, autoInstall);
                break;
            case XIAOMI:
                launched = launchXiaomi(c, pkgName, autoInstall);
                break;
            case BAIDU:
                launched = launchBaidu(c, pkgName, autoInstall);
                break;
            case QIHOO360:
                launched = launchQihoo(c, pkgName, autoInstall);
                break;
            case UNKNOWN:
                launched = false;
                break;
            default:
                throw new IllegalStateException();
        }

        if (!launched && fallback)
            launched = launchByUrl(c, mkt, pkgName);

        return launched;
    }

    public static boolean launch(MarketLauncher launcher, Context c, Market mkt, String pkgName, boolean autoInstall, boolean fallback, Referrer referrer, int mask, Object marker) {
        // Bit 32 of mask drops the referrer before delegating. Google Play then gets an empty
        // referrer parameter.
        if ((mask & 32) != 0) referrer = null;

        return launcher.launch(c, mkt, pkgName, autoInstall, fallback, referrer);
    }

    private final boolean launchQihoo(Context c, String pkgName, boolean autoInstall) {
        try {
            Intent i = new Intent();
            i.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            i.setData(Uri.parse("market://details?id=" + pkgName));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when c is not an Activity, such as an
            // application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    /**
     * Same pattern as launchQihoo, aimed at Baidu's URL handler activity.
     */
    private final boolean launchBaidu(Context c, String pkgName, boolean autoInstall) {
        try {
            Intent i = new Intent();
            i.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            i.setData(Uri.parse("market://details?id=" + pkgName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    /**
     * Same pattern as launchQihoo, aimed at the Xiaomi store's app detail activity.
     */
    private final boolean launchXiaomi(Context c, String pkgName, boolean autoInstall) {
        try {
            Intent i = new Intent();
            i.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            i.setData(Uri.parse("market://details?id=" + pkgName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    /**
     * A pkgName containing a dot is sent as a package name (p=). Any other id, one without a dot,
     * is sent as an Amazon ASIN (asin=).
     */
    private final boolean launchAmazon(Context c, String pkgName, boolean autoInstall) {
        try {
            Intent i = new Intent();
            i.setData(pkgName.contains(".")
                    ? Uri.parse("amzn://apps/android?p=" + pkgName)
                    : Uri.parse("amzn://apps/android?asin=" + pkgName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    private final boolean launchSamsungApps(Context c, String pkgName, boolean autoInstall) {
        try {
            Intent i = new Intent();
            // The package name is appended unencoded as a path segment of the samsungapps URI.
            i.setData(Uri.parse("samsungapps://ProductDetail/" + pkgName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    private final boolean launchGooglePlay(Context c, String pkgName, boolean autoInstall, Referrer referrer) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The whole utm query is encoded again as the single value of referrer, so its & and =
            // stay inside that parameter. A null referrer still yields an empty referrer=
            // parameter.
            i.setData(Uri.parse("market://details?id=" + pkgName + "&referrer=" + Uri.encode(Referrer.Companion.buildQuery(c, referrer))));
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Log.e("ssmarket", "", ex);
            return false;
        }
    }

    /**
     * For any market other than AMAZON or GOOGLEPLAY, urlStr stays empty and false is returned
     * without starting anything. Failures here go through Logger, unlike the store helpers, so
     * they are silent unless logging is enabled.
     */
    private final boolean launchByUrl(Context c, Market market, String pkgName) {
        String urlStr = "";

        switch (market) {
            case AMAZON:
                urlStr = pkgName.contains(".") ? "https://www.amazon.com/gp/mas/dl/android?p=" + pkgName
                        : "https://www.amazon.com/gp/mas/dl/android?asin=" + pkgName;
                break;
            case GOOGLEPLAY:
                urlStr = "https://market.android.com/details?id=" + pkgName;
        }

        if (urlStr.length() == 0) return false;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            c.startActivity(i);
            return true;
        } catch (Exception ex) {
            Logger.error("ssmarket", "", ex);
            return false;
        }
    }
}
