package com.android.billingclient.api;

/** Stand-in for Play Billing 3.x's BillingClientStateListener (Play Billing is not rebuilt). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
