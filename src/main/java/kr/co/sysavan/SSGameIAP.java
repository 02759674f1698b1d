/*
 * Bridges native game code to PurchaseManager for buying, restoring and pricing store products.
 * Callers set the application, activity and result queue, then call initIAP or initializeSSGameIAP
 * to pick a store. publishingStore doubles as the "initialised" flag: while it is null, purchase
 * and restore report failure and product requests do nothing. Store callbacks are wrapped in
 * runnables and handed to the shared CommonGLQueueMessage, which invokes the native result
 * methods. Successful purchases are first fully consumed via doAfterConsumeAll before success is
 * reported.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kr.co.sysavan.billing.PurchaseManager;
import kr.co.sysavan.billing.PurchaseManager.ConsumeListener;
import kr.co.sysavan.billing.PurchaseManager.ItemInfo;
import kr.co.sysavan.billing.PurchaseManager.ItemType;
import kr.co.sysavan.billing.PurchaseManager.PurchaseConfig;
import kr.co.sysavan.billing.PurchaseManager.PurchaseResult;
import kr.co.sysavan.billing.PurchaseManager.QueryListener;
import kr.co.sysavan.billing.PurchaseManager.StoreItem;
import kr.co.sysavan.billing.PurchaseManager.StoreProcessListener;
import kr.co.sysavan.billing.PurchaseManager.StoreType;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SSGameIAP {
    /**
     * Java bridge to handle result
     */
    public static final native void SSGameIAP_PurchaseProductResult(String productId, int result);

    /**
     * Called once per product found by requestProducts. The price is already divided down from
     * micros, and the culture code and country come from the device locale.
     */
    public static final native void SSGameIAP_ProductInfoResult(String productId, String displayName, String displayPriceString, String currencyCultureCode, String currencyIsoCode, String currencyIsoCountry);

    /**
     * Receives a JSON array of product ids and an SSGameIAPPurchaseType ordinal, either Restored
     * or Failed.
     */
    public static final native void SSGameIAP_RestoreProductResult(String itemDictJson, int result);

    /**
     * purchaseItem receives these as ordinals: Consumable (1) maps to COUNTABLE_ITEM and
     * NonConsumable (2) maps to SINGLE_PERMANENCY_ITEM. None (0) has no mapping, so a purchase
     * with it is rejected.
     */
    public enum SSGameIAPItemType {
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable
    }

    /**
     * Sent to native code as ordinals (None 0, Purchased 1, Restored 2, Failed 3, FailedByHack 4),
     * so the constant order must match the native side.
     */
    public enum SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack
    }

    public static final SSGameIAP INSTANCE = new SSGameIAP();
    /**
     * Every asynchronous result reaches native code through this queue. Where it is checked for
     * null, a missing queue drops the result.
     */
    private static CommonGLQueueMessage commonQueueMessage;
    /**
     * Passed to every purchase call and exposed by getPurchaseValidationJson; it starts as an
     * empty object.
     */
    private static JSONObject extraData = new JSONObject();
    private static Activity act;
    /**
     * Set by initIAP and never cleared here. It selects which store types get the pending-item
     * consume step.
     */
    private static PurchaseManager.StoreType publishingStore;
    private static Application app;
    /**
     * doAfterConsumeAll posts here, so the consume check and the start of a purchase run on this
     * handler's thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());


    private SSGameIAP() {
    }

    public final Activity getAct() {
        return act;
    }

    public final Application getApp() {
        return app;
    }

    public final CommonGLQueueMessage getCommonQueueMessage() {
        return commonQueueMessage;
    }

    public final JSONObject getExtraData() {
        return extraData;
    }

    public final Handler getHandler() {
        return handler;
    }

    public final PurchaseManager.StoreType getPublishingStore() {
        return publishingStore;
    }

    public final void setAct(Activity act) {
        SSGameIAP.act = act;
    }

    public final void setApp(Application application) {
        app = application;
    }

    public final void setCommonQueueMessage(CommonGLQueueMessage commonQueueMessage) {
        SSGameIAP.commonQueueMessage = commonQueueMessage;
    }

    public final void setExtraData(JSONObject extraData) {
        Objects.requireNonNull(extraData, "extraData");
        SSGameIAP.extraData = extraData;
    }

    public final void setHandler(Handler handler) {
        Objects.requireNonNull(handler, "handler");
        SSGameIAP.handler = handler;
    }

    public final void setPublishingStore(PurchaseManager.StoreType storeType) {
        publishingStore = storeType;
    }

    public static void consumePrevItems(String productId, String title, String price, int itemType) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(price, "price");
    }

    /**
     * Consumes items still recorded in PurchaseManager's DB, but only for GoogleStoreV3 and
     * AmazonStore. afterRun runs once they are consumed, whatever resultSet says. With no leftover
     * items, or for other stores, afterRun runs right away on the handler thread.
     */
    private static void doAfterConsumeAll(Runnable afterRun) {
        handler.post(() -> {
            if (INSTANCE.getPublishingStore() == StoreType.GoogleStoreV3 ||
                    INSTANCE.getPublishingStore() == StoreType.AmazonStore) {
                ArrayList<Object> leftItems = PurchaseManager.Companion.getInstance().getDbItems();
                if (!leftItems.isEmpty()) {
                    PurchaseManager.Companion.getInstance().consumeItems(leftItems, new ConsumeListener() {
                        @Override
                        public boolean onCompleteConsumeItem(boolean resultSet, Collection<Object> consumedItems, Collection<Object> input) {
                            afterRun.run();
                            return true;
                        }
                    });
                    // Returning here keeps afterRun from running twice; the consume callback is
                    // then its only caller.
                    return;
                }
            }
            afterRun.run();
        });
    }

    /**
     * Gives an empty string rather than "{}" when extraData has no keys.
     */
    public static final String getPurchaseValidationJson() {
        return extraData.length() == 0 ? "" : extraData.toString();
    }

    public static final void initIAP(String publicKey) {
        initIAP(publicKey, StoreType.GoogleStoreV3);
    }

    /**
     * Turns off PurchaseConfig's check and restore flags on every call. An empty public key leaves
     * any storeCode set earlier, such as by createForGoogle, unchanged. PurchaseManager is only
     * initialised if setApplication ran first, and it gets the activity only if one was set by
     * then. Registered store items are cleared so purchases start from an empty list.
     */
    public static final void initIAP(String publicKey, StoreType publishingStore) {
        Objects.requireNonNull(publicKey, "publicKey");
        Objects.requireNonNull(publishingStore, "publishingStore");
        PurchaseConfig.checkEnabled = false;
        PurchaseConfig.restoreEnabled = false;
        if (!TextUtils.isEmpty(publicKey)) {
            PurchaseConfig.storeCode = publicKey;
        }
        INSTANCE.setPublishingStore(publishingStore);
        Application application = app;
        if (application != null) {
            PurchaseManager.Companion.init(application, publishingStore);
            Activity activity = INSTANCE.getAct();
            if (activity != null) {
                PurchaseManager.Companion.getInstance().setActivity(activity);
            }
            PurchaseManager.Companion.getInstance().clearStoreItems();
        }
    }

    /**
     * Passes an empty key, so storeCode keeps whatever the chosen Config factory wrote.
     */
    public static final void initializeSSGameIAP(Config config) {
        initIAP("", config.getStore());
    }

    /**
     * Holds only the store type. Some factories also write global PurchaseConfig fields as a side
     * effect, so creating a Config changes shared state before initialisation.
     */
    public final static class Config {
        private StoreType store;
        /**
         * The Companion factories and the static wrappers below do the same work.
         */
        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {
            }

            /**
             * Writes the key into the global PurchaseConfig.storeCode right away, not into the
             * Config.
             */
            public final Config createForGoogle(String googlePublicKey) {
                Objects.requireNonNull(googlePublicKey, "googlePublicKey");
                Config config = new Config(StoreType.GoogleStoreV3);
                PurchaseConfig.storeCode = googlePublicKey;
                return config;
            }

            public final Config createForAmazon() {
                return new Config(StoreType.AmazonStore);
            }

            public final Config createForAlipay() {
                return new Config(StoreType.Alipay);
            }

            public final Config createForXiaomi(String appid, String appkey) {
                Objects.requireNonNull(appid, "appid");
                Objects.requireNonNull(appkey, "appkey");
                Config config = new Config(StoreType.Xiaomi);
                PurchaseConfig.dialogTitle = appid;
                PurchaseConfig.dialogText = appkey;
                return config;
            }
        }

        public static final Config createForAlipay() {
            return Companion.createForAlipay();
        }

        public static final Config createForAmazon() {
            return Companion.createForAmazon();
        }

        public static final Config createForGoogle(String googlePublicKey) {
            return Companion.createForGoogle(googlePublicKey);
        }

        public static final Config createForXiaomi(String appid, String appkey) {
            return Companion.createForXiaomi(appid, appkey);
        }

        public final StoreType getStore() {
            return this.store;
        }

        public final void setStore(StoreType storeType) {
            Objects.requireNonNull(storeType, "storeType");
            this.store = storeType;
        }

        private Config(StoreType store) {
            this.store = store;
        }
    }

    /**
     * Always returns true at once. The real outcome arrives later through
     * SSGameIAP_PurchaseProductResult, after any leftover items have been consumed.
     */
    public static final boolean purchaseItem(String productId, String title, String price, int itemType) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(price, "price");
        doAfterConsumeAll(() -> {
            purchaseItemInternal(productId, title, price, itemType);
        });
        return true;
    }

    public static final boolean purchaseItemInternal(String productId, String title, String price, int itemType) {
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(price, "price");

        // Without a store there is nothing to buy, so failure is reported through the queue and
        // false is returned.
        if (publishingStore == null) {
            Runnable runnable = () -> {
                SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
            };
            CommonGLQueueMessage queueMessage = commonQueueMessage;
            if (queueMessage != null) {
                queueMessage.run(runnable);
            }
            return false;
        }
        // Rebuilt on every call; it is keyed by ordinal because native code passes itemType as an
        // int.
        Hashtable mapping = new Hashtable();
        mapping.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal(), ItemType.COUNTABLE_ITEM);
        mapping.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), ItemType.SINGLE_PERMANENCY_ITEM);

        ItemType storeItemType = (ItemType) mapping.get(itemType);
        // An unmapped type, e.g. 0 for None, returns false and sends no callback, so native code
        // gets no result for that request.
        if (storeItemType == null) return false;

        // The product id serves as both ids of the StoreItem, and it must be registered before
        // purchaseItem can look it up.
        StoreItem storeItem = new StoreItem(productId, productId, title, price, storeItemType);
        PurchaseManager.Companion.getInstance().registerStoreItem(storeItem);

        PurchaseManager.Companion.getInstance().purchaseItem(productId, new StoreProcessListener() {
            @Override
            public boolean onCompleteStoreProcess(PurchaseResult result) {
                // The finish step is scheduled before the result is queued, for every outcome.
                PurchaseManager.Companion.getInstance().scheduleFinish();

                Runnable runnable = () -> {
                    // A NonConsumable already owned counts as success. Success is reported only
                    // after another consume pass, so the queue runs this, the handler consumes,
                    // and the queue then reports Purchased.
                    if (result == PurchaseResult.SUCCESS ||
                            (itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal() &&
                                    result == PurchaseResult.ERROR_PURCHASED_ALREADY)) {

                        // 성공시 일단 컨슘까지 한다.
                        doAfterConsumeAll(() -> INSTANCE.getCommonQueueMessage().run(() -> SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal())));
                    } else {
                        // A user cancel reports None (0) rather than Failed (3), so native code
                        // can tell the two apart.
                        SSGameIAP_PurchaseProductResult(productId,
                                (result == PurchaseResult.ERROR_PURCHASE_CANCEL ? SSGameIAPPurchaseType.PurchaseTypeNone : SSGameIAPPurchaseType.PurchaseTypeFailed).ordinal());
                    }
                };

                CommonGLQueueMessage queueMessage = INSTANCE.getCommonQueueMessage();
                if (queueMessage != null) {
                    queueMessage.run(runnable);
                }
                return false;
            }
        }, new JSONObject(), extraData);

        return true;
    }


    /**
     * Takes a JSON array of product ids, e.g. ["gem_10","gem_50"]. A missing store returns without
     * a callback, and a parse error is only logged.
     */
    public static void requestProducts(String storeItemIdsJson) {
        Objects.requireNonNull(storeItemIdsJson, "storeItemIdsJson");

        if (publishingStore == null) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(storeItemIdsJson);

            ArrayList<String> ids = new ArrayList<>();
            // The loop body runs only when the array has at least one element, which avoids
            // reading index 0 of an empty array.
            int limit = jsonArray.length();
            if (limit > 0) {
                for (int i = 0; ; i++) {
                    ids.add(jsonArray.getString(i));
                    if (i + 1 >= limit)
                        break;
                }
            }

            PurchaseManager.Companion.getInstance().queryItemInfo(ids, new QueryListener() {
                @Override
                public void onCompleteQueryStoreItemInfo(boolean resultSet, Map<String, ItemInfo> itemInfoMap) {
                    Runnable runnable = () -> {
                        // A failed or empty query sends no callback at all, not even an empty one.
                        if (resultSet && itemInfoMap != null) {
                            for (String pid : itemInfoMap.keySet()) {
                                ItemInfo info = itemInfoMap.get(pid);
                                if (info == null) {
                                    continue;
                                }

                                String priceString = "";
                                // Micros are divided by one million and shown with two decimals in
                                // US format, e.g. "1990000" becomes "1.99". An unparsable value is
                                // logged and the price is sent as "".
                                if (info.getPriceMicros().length() > 0) {
                                    try {
                                        double priceMicro = Double.parseDouble(info.getPriceMicros());
                                        priceMicro /= 1000000.0d;
                                        priceString = String.format(Locale.US, "%.2f", priceMicro);
                                    } catch (NumberFormatException e) {
                                        Log.e("SSGameIAP", "", e);
                                    }
                                }

                                String currency = "";
                                if (!TextUtils.isEmpty(info.getCurrencyCode())) {
                                    currency = info.getCurrencyCode();
                                }

                                // The country and the culture tag come from the device's default
                                // locale, not from the store's price data.
                                String tempCountryCode = Locale.getDefault().getCountry();

                                SSGameIAP_ProductInfoResult(
                                        pid,
                                        info.getName(),
                                        priceString,
                                        Locale.getDefault().toLanguageTag(),
                                        currency,
                                        tempCountryCode);
                            }
                        }

                    };

                    CommonGLQueueMessage queueMessage = INSTANCE.getCommonQueueMessage();
                    if (queueMessage != null) {
                        queueMessage.run(runnable);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("SSGameIAP", "", e);
        }

    }

    /**
     * Without a store, failure is reported as "[]" with the Failed ordinal.
     */
    public static void restoreNonConsumableItems() {
        if (publishingStore == null) {
            Runnable runnable = () -> SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
            CommonGLQueueMessage queueMessage = commonQueueMessage;
            if (queueMessage != null) {
                queueMessage.run(runnable);
            }
            return;
        }

        PurchaseManager.Companion.getInstance().restorePurchases(new StoreProcessListener() {
            @Override
            public boolean onCompleteStoreProcess(PurchaseResult result) {
                PurchaseManager.Companion.getInstance().scheduleFinish();

                final JSONArray json = new JSONArray();

                // SUCCESS_BUT_NO_PURCHASED_ITEM also counts as success, so native code gets
                // Restored with an empty array "[]".
                if (result == PurchaseResult.SUCCESS
                        || result == PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {

                    // Active ids are read now, on the listener's thread, so the queued runnable
                    // only serialises the finished array.
                    for (String pid : PurchaseManager.Companion.getInstance().getActiveItemIds()) {
                        json.put(pid);
                    }
                }

                Runnable runnable = () -> {
                    if (result != PurchaseResult.SUCCESS &&
                            result != PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                        SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    } else {
                        String jsonString = json.toString();
                        SSGameIAP_RestoreProductResult(jsonString, SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                    }
                };
                CommonGLQueueMessage queueMessage = INSTANCE.getCommonQueueMessage();
                if (queueMessage != null) {
                    queueMessage.run(runnable);
                }
                return false;
            }
        });
    }

    /**
     * Unlike setAct, this rejects null. It only stores the activity; initIAP hands it to
     * PurchaseManager.
     */
    public static void setActivity(Activity activity) {
        Objects.requireNonNull(activity, "activity");
        SSGameIAP.act = activity;
    }

    public static void setApplication(Application application) {
        SSGameIAP.app = application;
    }

    /**
     * Must run before any store call, or the results that are queued with a null check are
     * dropped.
     */
    public static void setQueueMessage(CommonGLQueueMessage q) {
        Objects.requireNonNull(q, "q");
        SSGameIAP.commonQueueMessage = q;
    }

}
