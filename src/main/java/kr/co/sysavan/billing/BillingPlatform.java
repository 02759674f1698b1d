/*
 * Contract for a store backend: its service class, store type, helper factory and initialization.
 */
package kr.co.sysavan.billing;

import android.content.Context;

import kr.co.sysavan.billing.store.BillingHelper;

public interface BillingPlatform {
    Class<?> getServiceClass(Context context);

    PurchaseManager.StoreType getStoreType();

    BillingHelper createHelper(Context context);

    void initialize(Context context);
}
