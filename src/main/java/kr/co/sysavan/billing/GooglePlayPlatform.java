/*
 * Lets PurchaseManager sell through Google Play. Its init picks this platform for GoogleStoreV3,
 * then calls initialize and gives createHelper its Application.
 */
package kr.co.sysavan.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;

import kr.co.sysavan.billing.store.BillingHelper;
import kr.co.sysavan.billing.store.GoogleStoreHelper;

/** GoogleStoreV3: Google Play through the Play Billing client, which needs no one-time setup. */
public final class GooglePlayPlatform implements BillingPlatform {
    @Override
    public Class<?> getServiceClass(Context context) {
        return BillingClient.class;
    }

    @Override
    public PurchaseManager.StoreType getStoreType() {
        return PurchaseManager.StoreType.GoogleStoreV3;
    }

    @Override
    public BillingHelper createHelper(Context context) {
        // Makes a new helper on each call, because PurchaseManager asks again after finish drops
        // the old one.
        return new GoogleStoreHelper(context);
    }

    @Override
    public void initialize(Context context) {
    }
}
