/*
 * Connects the membership API to Google Play Billing. Each public call takes a params object that
 * carries a callback, then launches a coroutine on a main-thread scope. That coroutine asks
 * BillingClientLifecycle for billing data and turns the BillingResult codes and SKU or purchase
 * objects into Result values built from State, SkuDetail, IAPReceipts or ConsumeResult. A purchase
 * first looks up the SKU's details, then builds BillingFlowParams and launches the flow on the
 * caller's activity. Every outcome, success or failure, reaches the caller only through
 * params.callback, and nothing is reported when that callback is null.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

internal class GoogleBillingHelper(
    private val lifecycle: BillingClientLifecycle,
) {

    /**
     * Coroutines launched here start on the main thread and return there after each
     * withContext(IO) block, so every callback below runs on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Anything other than OK counts as an error, including USER_CANCELED and ITEM_NOT_OWNED.
     */
    private fun isError(responseCode: Int) = responseCode != BillingResponseCode.OK

    /**
     * Reads purchase history on the IO dispatcher and reports it as receipts. The map key is
     * copied into each receipt's third field, the same slot that toIapReceipts fills with the SKU
     * type.
     */
    fun fullQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {
        val purchaseHistory = withContext(Dispatchers.IO) {
            lifecycle.fullQueryPurchaseHistory()
        }

        val history = purchaseHistory.values

        // 하나라도 실패한 조회가 있으면 에러를 돌려줌
        val errorList = history.filter {
            isError(it.billingResult.responseCode)
        }

        // One failing entry turns the whole call into an error. A successful entry whose record
        // list is null adds no receipts.
        val result = if (errorList.isEmpty()) {
            val list = purchaseHistory.entries
                .map { (key, purchaseHistory) ->
                    purchaseHistory.purchaseHistoryRecordList?.map {
                        IAPReceipt.Google(
                            it.sku,
                            it.purchaseToken,
                            key,
                            null,
                            it.purchaseTime,
                            it.developerPayload
                        )
                    } ?: listOf()
                }
                .flatten()
            Result.of(
                IAPReceipts.Google(
                    IAPReceiptData.Google(list)
                )
            )
        } else {
            // When several entries fail, only the code of the last one in the map's iteration
            // order is reported. For example, if the first fails with USER_CANCELED and the second
            // with ITEM_UNAVAILABLE, the caller gets InvalidItem.
            Result.of(errorList.last().billingResult.responseCode.toState())
        }

        params.callback?.invoke(result)
    }

    /**
     * Unlike getSkuDetails, any error code is reported as InvalidItem rather than through toState.
     * An empty list still succeeds and yields an empty array.
     */
    fun getSkuDetailsAsync(params: SkuDetailParams.Google) {
        scope.launch {
            val skuDetailsResult = withContext(Dispatchers.IO) {
                val skuDetailsParams =
                    SkuDetailsParams.newBuilder().setSkusList(params.skuList).setType(params.type).build()
                lifecycle.querySkuDetails(skuDetailsParams)
            }

            if (isError(skuDetailsResult.billingResult.responseCode)) {
                params.callback?.invoke(Result.of(State.InvalidItem))
                return@launch
            }

            val skuDetails = skuDetailsResult.skuDetailsList
            if (skuDetails == null) {
                params.callback?.invoke(Result.of(State.UnknownError))
                return@launch
            }

            // Copies every field of the Play object into the library's own SkuDetail, so callers
            // never handle SkuDetails directly.
            val array = skuDetails.map {
                SkuDetail.Google(
                    it.description,
                    it.freeTrialPeriod,
                    it.iconUrl,
                    it.introductoryPrice,
                    it.introductoryPriceAmountMicros,
                    it.introductoryPriceCycles,
                    it.introductoryPricePeriod,
                    it.originalJson,
                    it.originalPrice,
                    it.originalPriceAmountMicros,
                    it.price,
                    it.priceAmountMicros,
                    it.priceCurrencyCode,
                    it.sku,
                    it.subscriptionPeriod,
                    it.title,
                    it.type
                )
            }
            params.callback?.invoke(Result.of(array))
        }
    }

    /**
     * Chooses the purchase path from the params subtype: Subs may replace an existing
     * subscription, while NonConsume never does.
     */
    fun purchase(params: MarketPurchaseParams.Google) {
        when (params) {
            is MarketPurchaseParams.Google.Subs -> purchaseSubs(params)
            is MarketPurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> TODO()
        }
    }

    /**
     * Same shape as fullQueryPurchaseHistory, but it reads queryPurchases without switching to IO
     * and includes each purchase's orderId.
     */
    fun cachedQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {
        val purchaseHistory = lifecycle.queryPurchases()

        // A null map from the lifecycle means purchases could not be read at all, so it is
        // reported as PurchaseUnavailable before any code is checked.
        if (purchaseHistory == null) {
            params.callback?.invoke(Result.of(State.PurchaseUnavailable))
            return@launch
        }

        val errorList = purchaseHistory.values.filter {
            isError(it.responseCode)
        }
        val result = if (errorList.isEmpty()) {
            val list = purchaseHistory.entries
                .map { (key, purchaseHistory) ->
                    purchaseHistory.purchasesList?.map {
                        IAPReceipt.Google(
                            it.sku,
                            it.purchaseToken,
                            key,
                            it.orderId,
                            it.purchaseTime,
                            it.developerPayload
                        )
                    } ?: listOf()
                }
                .flatten()
            Result.of(
                IAPReceipts.Google(
                    IAPReceiptData.Google(list)
                )
            )

        } else {
            Result.of(errorList.last().billingResult.responseCode.toState())
        }

        params.callback?.invoke(result)
    }

    /**
     * Converts the purchases that a billing flow returns. A null list yields receipts with an
     * empty list rather than an error, and every receipt gets the requested type.
     */
    private fun toIapReceipts(history: List<Purchase>?, type: String): IAPReceipts {
        val list = history?.map {
            IAPReceipt.Google(
                it.sku,
                it.purchaseToken,
                type,
                it.orderId,
                it.purchaseTime,
                it.developerPayload
            )
        } ?: listOf()

        return IAPReceipts.Google(IAPReceiptData.Google(list))
    }

    /**
     * Resolves the SKU, launches the flow without an old SKU, and maps the flow's response code.
     */
    private fun purchaseNonConsume(params: MarketPurchaseParams.Google.NonConsume) = scope.launch {
        getSkuDetail(params.sku, params.type).also { skuDetailResult ->

            if (skuDetailResult is Result.Error) {
                // Failures from the SKU lookup, such as InvalidItem or UnknownError, are passed
                // through unchanged and no flow is launched.
                params.callback?.invoke(skuDetailResult)
                return@launch
            }

            val skuDetails = (skuDetailResult as Result.Success).data
            val billingFlowParams = buildBillingFlowParams(skuDetails)
            val flowResult =
                lifecycle.launchBillingFlow(params.activity, billingFlowParams)
            val responseCode = flowResult.billingResult.responseCode
            val purchases = flowResult.purchases

            // A non-OK code becomes its mapped state; for example, USER_CANCELED gives
            // PurchaseUserCanceled. OK yields receipts built from the purchases the flow returned.
            val state = responseCode.toState()
            val result = when (state) {
                State.Ok -> {
                    if (isError(responseCode)) {
                        Result.of(responseCode.toState())
                    } else {
                        Result.of(toIapReceipts(purchases, params.type))
                    }
                }

                else -> Result.of(state)
            }

            params.callback?.invoke(result)

        }

    }

    /**
     * Same steps as purchaseNonConsume, except that oldReceipt, when present, makes the flow
     * replace that subscription.
     */
    private fun purchaseSubs(params: MarketPurchaseParams.Google.Subs) = scope.launch {

        getSkuDetail(params.sku, params.type).also { skuDetailResult ->

            if (skuDetailResult is Result.Error) {
                params.callback?.invoke(skuDetailResult)
                return@launch
            }

            val skuDetails = (skuDetailResult as Result.Success).data

            val billingFlowParams = buildBillingFlowParams(skuDetails, params.oldReceipt)
            val flowResult = lifecycle.launchBillingFlow(params.activity, billingFlowParams)
            val responseCode = flowResult.billingResult.responseCode
            val purchases = flowResult.purchases

            val state = responseCode.toState()
            val result = when (state) {
                State.Ok -> {
                    if (isError(responseCode)) {
                        Result.of(responseCode.toState())
                    } else {
                        Result.of(toIapReceipts(purchases, params.type))
                    }
                }

                else -> Result.of(state)
            }

            params.callback?.invoke(result)
        }


    }

    /**
     * Queries a one-element id list and keeps only the exact SKU match. If the query succeeds but
     * returns no matching item, the result is InvalidItem.
     */
    private suspend fun getSkuDetail(sku: String, type: String): Result<SkuDetails> {
        val result = getSkuDetails(listOf(sku), type)
        if (result is Result.Error) return result

        val list = result as Result.Success
        val item = list.data.firstOrNull {
            sku == it.sku
        }
            ?: return Result.of(State.InvalidItem)

        return Result.of(item)
    }

    /**
     * Suspending form of the SKU query used by the purchase paths. An error code is mapped through
     * toState, so ITEM_UNAVAILABLE becomes InvalidItem and SERVICE_DISCONNECTED becomes
     * GoogleBillingUnavailable.
     */
    private suspend fun getSkuDetails(
        skuIds: List<String>,
        type: String
    ): Result<List<SkuDetails>> {
        val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(type).build()

        val skuDetailsResult = lifecycle.querySkuDetails(skuDetailsParams)
        return if (isError(skuDetailsResult.billingResult.responseCode)) {
            Result.of(skuDetailsResult.billingResult.responseCode.toState())
        } else {
            // A null list after an OK code returns UnknownError directly from inside the
            // expression.
            Result.of(skuDetailsResult.skuDetailsList ?: return Result.of(State.UnknownError))
        }
    }

    /**
     * Consumes the purchase for params.sku on the IO dispatcher. A null result from the lifecycle
     * is reported as PurchaseUnavailable.
     */
    fun consume(params: ConsumeParams.Google) = scope.launch {
        val consumeResult = withContext(Dispatchers.IO) {
            lifecycle.consumeProduct(params.sku)
        }

        val result = if (consumeResult == null) {
            Result.of(State.PurchaseUnavailable)
        } else {
            val responseCode = consumeResult.billingResult.responseCode
            val state = responseCode.toState()

            when (state) {
                // ITEM_NOT_OWNED is still returned as a ConsumeResult carrying the raw code and
                // debug message, so callers can see that nothing was consumed without receiving an
                // error.
                State.Ok, State.GoogleItemNotOwned -> {
                    Result.of(
                        ConsumeResult.Google(
                            consumeResult.purchaseToken,
                            consumeResult.billingResult.responseCode,
                            consumeResult.billingResult.debugMessage
                        )
                    )
                }

                else -> {
                    Result.of(state)
                }
            }
        }

        params.callback?.invoke(result)
    }

    private fun buildBillingFlowParams(skuDetails: SkuDetails): BillingFlowParams {
        return BillingFlowParams.newBuilder().apply {
            setSkuDetails(skuDetails)
        }.build()
    }

    /**
     * With an old receipt, the flow swaps out that SKU and token using
     * IMMEDIATE_WITH_TIME_PRORATION. Without one, it matches the single-argument overload.
     */
    private fun buildBillingFlowParams(sku: SkuDetails, oldReceipt: OldReceipt.Google?): BillingFlowParams {
        return BillingFlowParams.newBuilder().apply {
            setSkuDetails(sku)

            oldReceipt?.let { old ->
                setOldSku(old.sku, old.token)
                setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            }
        }.build()
    }

    /**
     * Maps Play response codes onto the shared State values. Both SERVICE_DISCONNECTED and
     * BILLING_UNAVAILABLE become GoogleBillingUnavailable, and every unlisted code, for example
     * DEVELOPER_ERROR, falls back to PurchaseUnavailable.
     */
    private fun Int.toState(): State = when (this) {
        BillingResponseCode.SERVICE_DISCONNECTED,
        BillingResponseCode.BILLING_UNAVAILABLE -> State.GoogleBillingUnavailable
        BillingResponseCode.OK -> State.Ok
        BillingResponseCode.USER_CANCELED -> State.PurchaseUserCanceled
        BillingResponseCode.ITEM_UNAVAILABLE -> State.InvalidItem
        BillingResponseCode.ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
        BillingResponseCode.ITEM_NOT_OWNED -> State.GoogleItemNotOwned
        else -> State.PurchaseUnavailable
    }

}
