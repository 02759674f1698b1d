/*
 * Stores coupons keyed by a normalized code, encrypted with the device id, in private preferences
 * and mirrored as one file per coupon in an external folder. init must run first, because loading
 * reads the preferences that only init assigns. loadCoupons rebuilds the in-memory cache from both
 * stores, giving preference entries priority and copying preference-only coupons out to the folder
 * through saveCoupon. The dialog entry point, lookups and saves all call loadCoupons first, but
 * after the first pass it reloads only while an external sync is pending and storage is writable.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PropertyCrypto;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SharedAppContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class CouponManager {

    /**
     * Serializes to and from a JSON object with the fields coupon_code, item_id and addedtime; the
     * code is normalized on every way in and out, so "ab-12 cd" is held as "AB12CD".
     */
    public static final class Coupon {

        private final String couponCodeKey;

        private final String itemIdKey;

        private final String addedTimeKey;

        private final String couponCode;
        public final String itemId;
        private final long addedTime;
        public Coupon(String code, String itemID, long addedTime) {
            this.couponCodeKey = "coupon_code";
            this.itemIdKey = "item_id";
            this.addedTimeKey = "addedtime";
            this.couponCode = INSTANCE.normalizeCode(code);
            this.itemId = itemID;
            this.addedTime = addedTime;
        }

        public Coupon(JSONObject obj) throws JSONException {
            this.couponCodeKey = "coupon_code";
            this.itemIdKey = "item_id";
            this.addedTimeKey = "addedtime";
            this.couponCode = INSTANCE.normalizeCode(obj.getString("coupon_code"));
            this.itemId = obj.getString("item_id");
            this.addedTime = obj.getLong("addedtime");
        }

        public final String getCouponCode() {
            return this.couponCode;
        }

        @Override
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put(this.couponCodeKey, INSTANCE.normalizeCode(this.couponCode));
                obj.put(this.itemIdKey, this.itemId);
                obj.put(this.addedTimeKey, this.addedTime);
            } catch (JSONException ignored) {
            }
            return obj.toString();
        }
    }

    /**
     * Loads coupons before showing, so a pending external sync is done before the web view can
     * query them.
     */
    public static final CouponDialog showCouponDialog(Context context, CouponParams config) {
        INSTANCE.loadCoupons();
        CouponDialog dialog = new CouponDialog(context, config);
        dialog.show();
        return dialog;
    }

    public static final Coupon getCoupon(String cpnnum) {
        CouponManager couponManager = INSTANCE;
        couponManager.loadCoupons();
        // The lookup key is the prefix plus the normalized code: "ab-12 cd" becomes
        // "sscpn1_AB12CD", matching keys written by saveCoupon and loadCoupons; unknown codes
        // return null.
        return couponCache.get("sscpn1_" + couponManager.normalizeCode(cpnnum));
    }

    public static final void init(Context context, String appId, String externalFolderName) {
        SharedAppContext.Companion.rebaseAll(context);
        CouponManager couponManager = INSTANCE;
        // Preferences are opened from the shared app context only after rebaseAll has been given
        // this context.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("sscoupondb", 0);
        preferences = sharedPreferences;
        externalCouponFolderPath = SSFileHelper.getExternalStorageFile(SSFileHelper.joinPath("examplevendor/.sscoupon", externalFolderName));
        // Marks the external folder as unread, so the following loadCoupons merges its files.
        externalSyncPending = true;
        CouponManager.appId = appId;
        // stored coupons are encrypted with the device id
        encryptionKey = DeviceIdProvider.Companion.getDeviceId(context);
        couponManager.loadCoupons();
    }

    /**
     * The same key names the cache entry, the preference entry and the external file, so a second
     * save of an equal normalized code replaces all three. The preference write goes through
     * apply, and a failed file write is only logged, leaving the preference copy in place.
     */
    public static final synchronized void saveCoupon(Coupon coupon) {
        CouponManager couponManager = INSTANCE;
        couponManager.loadCoupons();
        String key = "sscpn1_" + couponManager.normalizeCode(coupon.getCouponCode());
        couponCache.put(key, coupon);
        String json = coupon.toString();
        String encrypted = couponManager.encrypt(json);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encrypted);
        editor.apply();
        File folder = externalCouponFolderPath;
        if (folder != null && SSFileHelper.isExternalWritable()) {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                File couponFile = new File(folder, key);
                SSFileHelper.writeText(couponFile, encrypted);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
            }
        }
    }

    public static final synchronized boolean hasCoupon(String couponNum) {
        return getCoupon(couponNum) != null;
    }

    public static final CouponManager INSTANCE;

    private static SharedAppContext appContext;

    /**
     * Keyed by "sscpn1_" plus the normalized code; cleared and refilled on each reload.
     */
    private static final ConcurrentHashMap<String, Coupon> couponCache;

    private static String encryptionKey;

    /**
     * True only until the first load; loadCoupons clears it, so later reloads depend on
     * externalSyncPending alone.
     */
    private static boolean initialized;

    private static final PropertyCrypto cipher;

    private static boolean enabled;

    private static File externalCouponFolderPath;

    private static String appId;

    private static boolean externalSyncPending;

    private static SharedPreferences preferences;

    private CouponManager() {
    }

    // removes whitespace and dashes and upper-cases the code
    private final String normalizeCode(String code) {
        String result = "";
        if (code != null) {
            String withoutSpaces = code.replaceAll("\\s", "");
            result = withoutSpaces.replace("-", "").toUpperCase(Locale.US);
        }
        return result;
    }

    private String encrypt(String str) {
        // With an empty key, text is stored as is; if encryption throws, the plain text is
        // returned and stored instead.
        if (encryptionKey.length() > 0) {
            try {
                return cipher.encryptText(encryptionKey, str);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
                return str;
            }
        } else {
            return str;
        }
    }

    /**
     * Falls back to the input on failure, so a preference entry that is not ciphertext can still
     * parse as JSON if it was stored as plain text.
     */
    private String decrypt(String str) {
        if (encryptionKey.length() > 0) {
            try {
                return cipher.decryptText(encryptionKey, str);
            } catch (Exception e) {
                Log.e("sscoupon", "", e);
                return str;
            }
        } else {
            return str;
        }
    }

    /**
     * Unlike decrypt this throws, so an external file that fails to decrypt is logged and skipped
     * by the caller rather than parsed as is.
     */
    private String decryptStored(String str) throws Exception {
        if (encryptionKey.length() > 0) {
            return cipher.decryptText(encryptionKey, str);
        }
        return str;
    }

    public final void setEnabled(boolean enabled) {
        CouponManager.enabled = enabled;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public final String getAppId() {
        return appId;
    }

    // loads coupons from preferences and external storage; coupons found only in preferences are written back out
    public final void loadCoupons() {
        // The first call always loads; later calls reload only when a sync is pending and external
        // storage is writable.
        boolean needsLoad = initialized || (externalSyncPending && SSFileHelper.isExternalWritable());
        if (!needsLoad) {
            return;
        }
        initialized = false;
        couponCache.clear();
        HashMap<String, Coupon> localCouponMap = new HashMap<String, Coupon>();
        CouponManager couponManager = this;
        // Iterates a copy of the key set, since the write-back at the end may change the
        // preferences during the loop.
        HashSet<String> alllist = new HashSet<String>(preferences.getAll().keySet());
        Iterator<String> it = alllist.iterator();
        while (it.hasNext()) {
            String prefKey = it.next();
            if (prefKey.startsWith("sscpn1_")) {
                String encLine = preferences.getString(prefKey, null);
                if (encLine != null) {
                    try {
                        String decLine = couponManager.decrypt(encLine);
                        Coupon coupon = new Coupon(new JSONObject(decLine));
                        // Entries with an empty item id or code are dropped from the cache but
                        // stay in the preferences.
                        if (coupon.itemId.length() > 0 && coupon.getCouponCode().length() > 0) {
                            String key = "sscpn1_" + couponManager.normalizeCode(coupon.getCouponCode());
                            couponCache.put(key, coupon);
                            localCouponMap.put(key, coupon);
                        }
                    } catch (Exception e) {
                        Logger.error("sscoupon", "", e);
                    }
                }
            }
        }
        File externalFolder = externalCouponFolderPath;
        if (externalFolder != null) {
            if (SSFileHelper.isExternalWritable()) {
                // Cleared before the write-back loop, so the loadCoupons call inside each
                // saveCoupon returns at once instead of reloading again.
                externalSyncPending = false;
                File couponFolder = externalCouponFolderPath;
                if (couponFolder != null) {
                    File[] files = couponFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.canRead() && file.isFile()) {
                                try {
                                    long fLen = file.length();
                                    // files of 1 MB or more are skipped
                                    if (fLen < 1048576L) {
                                        String encLine = SSFileHelper.readTextUtf8(file);
                                        if (encLine == null) {
                                            encLine = "";
                                        }
                                        String decLine = couponManager.decryptStored(encLine);
                                        Coupon coupon = new Coupon(new JSONObject(decLine));
                                        if (coupon.itemId.length() > 0 && coupon.getCouponCode().length() > 0) {
                                            String key = "sscpn1_" + couponManager.normalizeCode(coupon.getCouponCode());
                                            // A coupon already loaded from the preferences wins
                                            // over a file with the same key.
                                            if (!couponCache.containsKey(key)) {
                                                couponCache.put(key, coupon);
                                            }
                                            // Removing the key marks the coupon as present in the
                                            // folder; whatever remains afterwards exists only in
                                            // the preferences.
                                            localCouponMap.remove(key);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.error("sscoupon", "", e);
                                }
                            }
                        }
                    }
                }
                // Each remaining coupon is saved again, which also rewrites its preference entry.
                for (Coupon onlyInLocal : localCouponMap.values()) {
                    saveCoupon(onlyInLocal);
                }
            }
        }
    }

    static {
        INSTANCE = new CouponManager();
        appContext = SharedAppContext.Companion.getInstance();
        couponCache = new ConcurrentHashMap<String, Coupon>();
        encryptionKey = "";
        // Forces the first loadCoupons call to read the stores even when no external sync is
        // pending.
        initialized = true;
        cipher = new PropertyCrypto();
    }
}
