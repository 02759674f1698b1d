package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Play Billing 3.x's PurchasesUpdatedListener (Play Billing is not rebuilt). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
