package kr.co.sysavan.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kr.co.sysavan.billing.store.BillingHelper;

/**
 * Stand-in for the Amazon Appstore, Alipay and Xiaomi billing platforms, whose SDKs are not in
 * this tree: one plain store for those store types that answers unpaid. It sells nothing, so a
 * purchase ends cancelled, a price query finds no item and the account owns nothing.
 */
public final class StandInStorePlatform implements BillingPlatform {
    private final PurchaseManager.StoreType type;

    public StandInStorePlatform(PurchaseManager.StoreType type) {
        this.type = type;
    }

    @Override
    public Class<?> getServiceClass(Context context) {
        return StandInStorePlatform.class;
    }

    @Override
    public PurchaseManager.StoreType getStoreType() {
        return type;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public BillingHelper createHelper(Context context) {
        return new BillingHelper() {
            @Override
            public void disconnect() {
            }

            @Override
            public Collection<PurchaseManager.ExpiringItem> queryItems() {
                return new ArrayList<>();
            }

            @Override
            public ArrayList<Object> getUnconsumedPurchaseItems() {
                return new ArrayList<>();
            }

            @Override
            public void purchase(Activity activity, PurchaseManager.StoreItem item, PurchaseManager.StoreProcessListener l) {
                l.onCompleteStoreProcess(PurchaseManager.PurchaseResult.ERROR_PURCHASE_CANCEL);
            }

            @Override
            public void queryItemInfo(List<String> storeIds, PurchaseManager.QueryListener l) {
                l.onCompleteQueryStoreItemInfo(true, new HashMap<>());
            }

            @Override
            public void consume(Collection<Object> items, PurchaseManager.ConsumeListener l) {
                l.onCompleteConsumeItem(true, new ArrayList<>(), items);
            }
        };
    }
}
