package kr.co.sysavan.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kr.co.sysavan.billing.store.BillingHelper;

import org.json.JSONObject;

/**
 * Sells the game's items through the BillingPlatform of one store type: it buys, asks prices,
 * consumes bought countable items and restores owned ones. The store work is done by the
 * platform's BillingHelper, made on first use and disconnected a while after scheduleFinish.
 */
public final class PurchaseManager {
    public enum StoreType { GoogleStoreV3, AmazonStore, Alipay, Xiaomi }

    public enum ItemType { COUNTABLE_ITEM, SINGLE_PERMANENCY_ITEM }

    public enum PurchaseResult {
        SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, ERROR_PURCHASED_ALREADY, ERROR_PURCHASE_CANCEL, ERROR_PURCHASE_FAILED
    }

    /** Settings the game writes before init. storeCode is the store's key (Google's public key). */
    public static final class PurchaseConfig {
        public static boolean checkEnabled;
        public static boolean restoreEnabled;
        public static String storeCode;
        public static String dialogTitle;
        public static String dialogText;
    }

    public static final class StoreItem {
        public final String id;
        public final String storeId;
        public final String title;
        public final String price;
        public final ItemType type;

        public StoreItem(String id, String storeId, String title, String price, ItemType type) {
            this.id = id;
            this.storeId = storeId;
            this.title = title;
            this.price = price;
            this.type = type;
        }
    }

    /** A store's name and price of an item. */
    public static final class ItemInfo {
        private final String name;
        private final String priceMicros;
        private final String currencyCode;

        public ItemInfo(String name, String priceMicros, String currencyCode) {
            this.name = name;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String getName() { return name; }
        public String getPriceMicros() { return priceMicros; }
        public String getCurrencyCode() { return currencyCode; }
    }

    /** An owned item, active until its expiry date (permanent items: BillingHelper.getExpiryDate()). */
    public static final class ExpiringItem {
        public final String id;
        public final Date expiryDate;

        public ExpiringItem(String id, Date expiryDate) {
            this.id = id;
            this.expiryDate = expiryDate;
        }
    }

    public interface StoreProcessListener {
        boolean onCompleteStoreProcess(PurchaseResult result);
    }

    public interface ConsumeListener {
        boolean onCompleteConsumeItem(boolean resultSet, Collection<Object> consumedItems, Collection<Object> input);
    }

    public interface QueryListener {
        void onCompleteQueryStoreItemInfo(boolean resultSet, Map<String, ItemInfo> itemInfoMap);
    }

    public static final Companion Companion = new Companion();
    private static PurchaseManager instance;
    private static final long FINISH_DELAY_MS = 30_000;

    public static final class Companion {
        private Companion() {
        }

        /** Sets up the platform of the store type and replaces the former manager. */
        public final void init(Application app, StoreType type) {
            BillingPlatform[] platforms = {new GooglePlayPlatform(), new StandInStorePlatform(StoreType.AmazonStore),
                    new StandInStorePlatform(StoreType.Alipay), new StandInStorePlatform(StoreType.Xiaomi)};
            for (BillingPlatform platform : platforms) {
                if (platform.getStoreType() == type) {
                    if (instance != null) instance.finish();
                    platform.initialize(app);
                    instance = new PurchaseManager(app, platform);
                }
            }
        }

        public final PurchaseManager getInstance() {
            return instance;
        }
    }

    private final Application app;
    private final BillingPlatform platform;
    private final Map<String, StoreItem> storeItems = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::finish;
    private BillingHelper helper;
    private Activity activity;
    private Collection<ExpiringItem> activeItems = Collections.emptyList();

    private PurchaseManager(Application app, BillingPlatform platform) {
        this.app = app;
        this.platform = platform;
    }

    private BillingHelper helper() {
        handler.removeCallbacks(finish);
        if (helper == null) helper = platform.createHelper(app);
        return helper;
    }

    private void finish() {
        if (helper != null) helper.disconnect();
        helper = null;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void clearStoreItems() {
        storeItems.clear();
    }

    public void registerStoreItem(StoreItem item) {
        storeItems.put(item.id, item);
        if (item.type == ItemType.COUNTABLE_ITEM && !isCountable(app, item.storeId)) {
            Set<String> ids = new HashSet<>(countables(app).getStringSet("ids", Collections.emptySet()));
            ids.add(item.storeId);
            countables(app).edit().putStringSet("ids", ids).apply();
        }
    }

    /** Store ids of the countable items ever registered, kept so leftovers are consumed after a restart. */
    private static SharedPreferences countables(Context context) {
        return context.getSharedPreferences("purchase_manager", 0);
    }

    public static boolean isCountable(Context context, String storeId) {
        return countables(context).getStringSet("ids", Collections.emptySet()).contains(storeId);
    }

    /** Bought countable items the store holds unconsumed. */
    public ArrayList<Object> getDbItems() {
        return helper().getUnconsumedPurchaseItems();
    }

    public void consumeItems(ArrayList<Object> items, ConsumeListener l) {
        helper().consume(items, l);
    }

    /** Buys a registered item; the store does not take the game's params or extra data. */
    public void purchaseItem(String id, StoreProcessListener l, JSONObject params, JSONObject extraData) {
        StoreItem item = storeItems.get(id);
        if (item == null) {
            l.onCompleteStoreProcess(PurchaseResult.ERROR_PURCHASE_FAILED);
        } else {
            helper().purchase(activity, item, l);
        }
    }

    /** Disconnects the store a while after a store process ends, unless another one begins. */
    public void scheduleFinish() {
        handler.postDelayed(finish, FINISH_DELAY_MS);
    }

    /** Prices of the store ids; ids the store does not sell are left out of the map. */
    public void queryItemInfo(ArrayList<String> storeIds, QueryListener l) {
        helper().queryItemInfo(storeIds, l);
    }

    public void restorePurchases(StoreProcessListener l) {
        BillingHelper h = helper();
        h.connect(() -> {
            Collection<ExpiringItem> items = h.queryItems();
            if (items != null) activeItems = items;
            l.onCompleteStoreProcess(items == null ? PurchaseResult.ERROR_PURCHASE_FAILED
                    : items.isEmpty() ? PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM : PurchaseResult.SUCCESS);
        });
    }

    /** Ids of the items the last restore found, less those expired since. */
    public ArrayList<String> getActiveItemIds() {
        ArrayList<String> ids = new ArrayList<>();
        Date now = new Date();
        for (ExpiringItem item : activeItems) {
            if (item.expiryDate.after(now)) ids.add(item.id);
        }
        return ids;
    }
}
