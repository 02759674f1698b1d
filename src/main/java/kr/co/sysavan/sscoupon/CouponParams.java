/*
 * A map of string parameters for the coupon web view. Every write path (put, putAll, the setters,
 * and the URI and JSON importers) goes through putTrimmed, so keys and values are stored trimmed.
 * buildQueryString turns a copy of the map into a URL-encoded query string. It adds platform
 * values and fills in device, app and version values only where the caller left them out. Several
 * map views and lookups are overridden to delegate to plain helper methods over the underlying
 * HashMap.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.sspatcher.DeviceIdProvider;

import org.json.JSONObject;

/**
 * Parameters passed to the coupon web view. Keys and values are stored trimmed.
 */
public final class CouponParams extends HashMap<String, String> {
    /**
     * Read once when the class loads, and sent as os_ver on every query string.
     */
    private static final String sdkVersion;

    public RegisterResultListener resultListener;
    /**
     * Not read or written anywhere in this class.
     */
    public CallbackHandler callback;

    static {
        sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Each new instance starts with the default web view URL under "url", which a later setUrl
     * call replaces.
     */
    public CouponParams() {
        this.setUrl("https://service.example/webview/v1/");
    }

    public final CouponParams setUrl(String url) {
        this.putTrimmed("url", url);
        return this;
    }

    public final CouponParams setCmsId(String cmsId) {
        this.putTrimmed("app_id", cmsId);
        return this;
    }

    public final CouponParams setPartner(String pub) {
        this.putTrimmed("partner", pub);
        return this;
    }

    public final CouponParams setDeviceId(String userId) {
        this.putTrimmed("device_id", userId);
        return this;
    }

    public final CouponParams setPlayerKey(String playerKey) {
        this.putTrimmed("player_key", playerKey);
        return this;
    }

    public final CouponParams setResultListener(RegisterResultListener registerResultListener) {
        this.resultListener = registerResultListener;
        return this;
    }

    /**
     * Only the first value of a repeated query key is kept, because getQueryParameter returns the
     * first occurrence; keys whose value is null are skipped.
     */
    public final void addQueryParameters(Uri uri) {
        for (String key : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(key);
            if (value != null) {
                this.putTrimmed(key, value);
            }
        }

    }

    /**
     * Each value goes through optString, so non-string JSON values are stored as their string
     * form, and the "" fallback covers keys with no value.
     */
    public final void putJsonValues(JSONObject obj) {
        Iterator<String> keys = obj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = obj.optString(key, "");
            this.putTrimmed(key, value);
        }

    }

    /**
     * The map is copied first so that the added defaults never change this map. os and os_ver
     * always overwrite any caller value. app_ver, device_id and app_id are filled only when
     * absent. Pair order follows HashMap iteration, so it is not fixed.
     */
    public final String buildQueryString(Context context) {
        HashMap<String, String> copy = new HashMap<String, String>(this);
        copy.put("os", "android");
        copy.put("os_ver", sdkVersion);
        if (!copy.containsKey("app_ver")) {
            try {
                // A lookup failure is logged, and the query is then built without app_ver.
                copy.put("app_ver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }

        if (!copy.containsKey("device_id")) {
            copy.put("device_id", DeviceIdProvider.Companion.getDeviceId(context));
        }

        if (!copy.containsKey("app_id")) {
            copy.put("app_id", CouponManager.INSTANCE.getAppId());
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : copy.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // these keys are not sent as query parameters
            if (!"url".equalsIgnoreCase(key) && !"overview".equalsIgnoreCase(key)
                    && !"overwriteuseragent".equalsIgnoreCase(key)) {
                try {
                    // Each kept pair is prefixed with "&" and the leading one is removed
                    // afterwards, e.g. {a=1, b=2} gives "&a=1&b=2" and then "a=1&b=2".
                    builder.append("&");
                    builder.append(String.format("%s=%s", URLEncoder.encode(key, "utf-8"), URLEncoder.encode(value, "utf-8")));
                } catch (Exception e) {
                    Log.e("sscoupon", "", e);
                }
            }
        }

        String query = builder.toString();
        if (query.startsWith("&")) {
            query = query.substring(1);
        }

        // Returns "" when no pairs were appended.
        return query;
    }

    public boolean hasKey(String key) {
        return super.containsKey(key);
    }

    public boolean hasValue(String value) {
        return super.containsValue(value);
    }

    // Leading and trailing spaces and control characters are stripped from key and value.
    public String putTrimmed(String key, String value) {
        String trimmedKey = key.trim();
        String trimmedValue = value.trim();
        return super.put(trimmedKey, trimmedValue);
    }

    public Set<String> getKeys() {
        return super.keySet();
    }

    public Collection<String> getValues() {
        return super.values();
    }

    public Set<Map.Entry<String, String>> getEntries() {
        return super.entrySet();
    }

    @Override
    public final boolean containsKey(Object key) {
        // Any non-String key gives false without a lookup.
        return !(key instanceof String) ? false : this.hasKey((String) key);
    }

    @Override
    public final boolean containsValue(Object value) {
        return !(value instanceof String) ? false : this.hasValue((String) value);
    }

    @Override
    public final Set<Map.Entry<String, String>> entrySet() {
        return this.getEntries();
    }

    @Override
    public String put(String key, String value) {
        return this.putTrimmed(key, value);
    }

    @Override
    public void putAll(Map from) {
        for (Object item : from.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            this.putTrimmed((String) entry.getKey(), (String) entry.getValue());
        }

    }

    public boolean removeEntry(String key, String value) {
        return super.remove(key, value);
    }

    @Override
    public final boolean remove(Object key, Object value) {
        // Removes only when both arguments are Strings and the key currently maps to that exact
        // value.
        return !(key instanceof String) ? false : (!(value instanceof String) ? false : this.removeEntry((String) key, (String) value));
    }

    public int getSize() {
        return super.size();
    }

    @Override
    public final Set<String> keySet() {
        return this.getKeys();
    }

    @Override
    public final int size() {
        return this.getSize();
    }

    @Override
    public final Collection<String> values() {
        return this.getValues();
    }
}
