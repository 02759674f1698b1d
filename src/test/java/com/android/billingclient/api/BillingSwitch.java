package com.android.billingclient.api;

/** Test-only switch of the Play Billing stand-in: paid or unpaid, and a fresh store account. */
public final class BillingSwitch {
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** Forgets every purchase, as a new store account. */
    public static void clear() {
        synchronized (BillingClient.owned) {
            BillingClient.owned.clear();
            BillingClient.history.clear();
        }
    }
}
