// Stand-in for Play Billing's billing-ktx (Play Billing is not rebuilt): its result holders and
// the suspend forms of the client's queries, answered by the BillingClient stand-in.
package com.android.billingclient.api

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)

data class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult = querySkuDetailsNow(params)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult = queryPurchaseHistoryNow(skuType)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult = consumeNow(params)
