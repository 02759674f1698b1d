package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Play Billing 3.x's BillingClient (Play Billing is not rebuilt). It answers unpaid:
 * the store account owns nothing and a billing flow ends as USER_CANCELED. SKU details come from
 * the catalogue file stubs/billing/catalogue.json. Only test code (same package, under
 * src/test/java) may set {@link #paid}; then a billing flow buys the SKU, and the purchase is kept
 * for the process as the store would keep it, signed with a key of this stand-in.
 */
public final class BillingClient {
    static volatile boolean paid;
    /** type → purchase token → purchase JSON. */
    static final Map<String, Map<String, JSONObject>> owned = new HashMap<>();
    /** type → sku → last purchase JSON. */
    static final Map<String, Map<String, JSONObject>> history = new HashMap<>();
    private static KeyPair keys;
    private static int orders;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every feature counts as supported once connected, whereas Play Billing answers for each
     * feature and device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (JSONObject json : store(owned, skuType).values()) list.add(purchase(json));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (owned) {
            Map<String, JSONObject> mine = store(owned, params.getSkuType());
            if (!ready) {
                result = result(BillingResponseCode.SERVICE_DISCONNECTED);
            } else if (!paid) {
                result = result(BillingResponseCode.USER_CANCELED);
            } else if (sku(mine, params.getSku()) != null) {
                result = result(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else {
                // The old subscription is dropped at once, whatever proration mode was asked for.
                if (params.getOldSkuPurchaseToken() != null) mine.remove(params.getOldSkuPurchaseToken());
                JSONObject json = new JSONObject();
                try {
                    json.put("orderId", "GPA.0000-" + (++orders)).put("packageName", activity.getPackageName())
                            .put("productId", params.getSku()).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString())
                            .put("acknowledged", false).put("developerPayload", "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mine.put(json.optString("purchaseToken"), json);
                store(history, params.getSkuType()).put(params.getSku(), json);
                purchases = new ArrayList<>();
                purchases.add(purchase(json));
                result = result(BillingResponseCode.OK);
            }
        }
        final List<Purchase> bought = purchases;
        main.post(() -> listener.onPurchasesUpdated(result, bought));
        return result;
    }

    /**
     * Play Billing answers SERVICE_DISCONNECTED when not connected, but this ignores ready. It
     * flips only the stored JSON, so Purchase objects already handed out still say not
     * acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Map<String, JSONObject> mine : owned.values()) {
                JSONObject json = mine.get(params.getPurchaseToken());
                if (json != null) {
                    try {
                        json.put("acknowledged", true);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = result(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** billing-ktx's querySkuDetails: the catalogue's SKUs of the asked type and ids; unknown ids are left out. */
    SkuDetailsResult querySkuDetailsNow(SkuDetailsParams params) {
        if (!ready) return new SkuDetailsResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<SkuDetails> list = new ArrayList<>();
        try {
            JSONArray catalogue = new JSONArray(new String(Files.readAllBytes(new File("stubs/billing/catalogue.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject sku = catalogue.getJSONObject(i);
                if (sku.optString("type").equals(params.getSkuType()) && params.getSkusList().contains(sku.optString("productId"))) {
                    list.add(new SkuDetails(sku.toString()));
                }
            }
        } catch (Exception e) {
            return new SkuDetailsResult(new BillingResult(BillingResponseCode.ERROR, String.valueOf(e)), null);
        }
        return new SkuDetailsResult(result(BillingResponseCode.OK), list);
    }

    /** billing-ktx's queryPurchaseHistory: the last purchase of every SKU of the type ever bought. */
    PurchaseHistoryResult queryPurchaseHistoryNow(String skuType) {
        if (!ready) return new PurchaseHistoryResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        synchronized (owned) {
            try {
                for (JSONObject json : store(history, skuType).values()) list.add(new PurchaseHistoryRecord(json.toString(), sign(json.toString())));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new PurchaseHistoryResult(result(BillingResponseCode.OK), list);
    }

    /** billing-ktx's consumePurchase: an in-app purchase is used up and may be bought again. */
    ConsumeResult consumeNow(ConsumeParams params) {
        if (!ready) return new ConsumeResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        synchronized (owned) {
            boolean had = store(owned, "inapp").remove(params.getPurchaseToken()) != null;
            return new ConsumeResult(result(had ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
        }
    }

    private static synchronized KeyPair keys() {
        if (keys == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    /**
     * Signs with an RSA key made once for the process, not Google Play's key, so checking a
     * signature against the app's Play licence key fails.
     */
    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys().getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase purchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), sign(json.toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject sku(Map<String, JSONObject> purchases, String sku) {
        for (JSONObject json : purchases.values()) {
            if (json.optString("productId").equals(sku)) return json;
        }
        return null;
    }

    private static Map<String, JSONObject> store(Map<String, Map<String, JSONObject>> map, String type) {
        return map.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in response " + code);
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing's build throws without a listener or without enablePendingPurchases. This
         * one accepts both cases, and a null listener fails only when a flow result is posted.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
