package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** One onPurchasesUpdated call: its result and the purchases it brought. */
data class PurchaseUpdate(val billingResult: BillingResult, val purchases: List<Purchase>?)
