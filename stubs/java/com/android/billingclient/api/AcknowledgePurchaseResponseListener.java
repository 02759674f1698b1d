package com.android.billingclient.api;

/** Stand-in for Play Billing 3.x's AcknowledgePurchaseResponseListener (Play Billing is not rebuilt). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
