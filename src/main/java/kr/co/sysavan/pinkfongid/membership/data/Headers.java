/*
 * Builds the HTTP header map sent with membership requests. Companion.putDefaults fills a static,
 * process-wide default map from package info, locale, time zone and SDK level. Each Headers
 * instance copies those defaults in its constructor and adds a Bearer Authorization entry when an
 * access token is given. Because the copy is taken at construction, putDefaults must run before a
 * Headers is created, and later calls do not change existing instances. Equality and hashing use
 * only the access token, not the header contents.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public final class Headers {

    public static final String AUTHORIZATION = "Authorization";

    public static final String APP_VER = "pfm-app_ver";

    public static final String PKG_NAME = "pfm-app_pkg_name";

    public static final String LANG = "pfm-lang";

    public static final String COUNTRY = "pfm-country";

    public static final String TIMEZONE = "pfm-timezone";

    public static final String OS = "pfm-os";
    public static final String OS_VER = "pfm-os_ver";

    /**
     * Shared by every instance and rewritten by putDefaults. LinkedHashMap keeps insertion order
     * here, but each instance copies it into a plain HashMap, which does not keep that order.
     */
    private static final Map<String, String> defaultHeaders = new LinkedHashMap<>();

    private final Map<String, String> headerMap;

    private final String accessToken;

    public static final Companion Companion = new Companion();

    public Headers() {
        this(null);
    }

    public Headers(String accessToken) {
        this.accessToken = accessToken;
        // A copy, so adding Authorization below never writes the token into the shared defaults
        // seen by other instances.
        Map<String, String> headerMap = new HashMap<>(defaultHeaders);

        String token = getAccessToken();

        if (token != null) {
            headerMap.put(AUTHORIZATION, "Bearer " + token);
        }

        this.headerMap = headerMap;
    }

    public static final Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final Map<String, String> getHeaderMap() {
        return headerMap;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Headers)) return false;
        Headers headers = (Headers) other;
        if (!Objects.equals(this.accessToken, headers.accessToken)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return accessToken == null ? 0 : accessToken.hashCode();
    }

    @Override
    public String toString() {
        return "Headers(accessToken=" + accessToken + ")";
    }

    public static final class Companion {

        private Companion() {
        }

        public final void putDefaults(PackageInfo pkgInfo) {
            Objects.requireNonNull(pkgInfo, "pkgInfo");

            // Cleared first so a repeated call replaces every entry instead of keeping values from
            // an earlier call.
            Headers.getDefaultHeaders().clear();

            // versionName is sent as written, e.g. "1.0.0". SDK level 30 is sent as "30.0".
            defaultHeaders.put(APP_VER, pkgInfo.versionName);
            defaultHeaders.put(PKG_NAME, pkgInfo.packageName);
            defaultHeaders.put(LANG, Locale.getDefault().getLanguage());
            defaultHeaders.put(COUNTRY, Locale.getDefault().getCountry());
            // Whole hours only, because integer division truncates toward zero. For example, +5:30
            // is 19800000 ms and gives 5, and -3:30 gives -3.
            defaultHeaders.put(TIMEZONE, String.valueOf(timezoneOffsetHours()));
            defaultHeaders.put(OS, "android");
            defaultHeaders.put(OS_VER, String.valueOf((float) Build.VERSION.SDK_INT));
        }

        private final int timezoneOffsetHours() {
            TimeZone tz = TimeZone.getDefault();
            Calendar cal = GregorianCalendar.getInstance(tz);

            // getOffset is taken at the current instant, so it includes daylight saving and can
            // differ across the year.
            return tz.getOffset(cal.getTimeInMillis()) / 3600000;
        }

    }

}
