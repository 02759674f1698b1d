/*
 * Turns the callback-based BillingHandler into suspend functions for Google market receipts,
 * consumption, purchases and SKU details. Each method builds a Google-specific params object whose
 * callback resumes the suspended coroutine with the handler's Result, then passes that object to
 * the matching BillingHandler method. Every method except the subscription purchase catches any
 * exception raised while suspended, including cancellation, and returns
 * Result.of(State.HttpRequestTimeout) instead. Non-consumable purchases are reached only through
 * restorePurchase, which forwards to purchaseNonConsume.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import kr.co.sysavan.pinkfongid.membership.BillingHandler
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

/**
 * Holds no state of its own beyond the injected handler, so concurrent calls depend on the handler
 * keeping each callback tied to its own request.
 */
internal class GoogleMarketRemoteImpl(
    private val marketManager: BillingHandler
) : MarketRemote {

    private suspend fun purchaseNonConsume(params: PurchaseParams.Google.NonConsume): Result<IAPReceipts> {
        Logger.instance.log("[Purchase nc-item] start")
        return try {
            // The coroutine stays suspended until the handler invokes the callback, and resuming
            // the same continuation twice throws IllegalStateException, so each request expects
            // exactly one callback.
            suspendCancellableCoroutine {
                val newParams = MarketPurchaseParams.Google.NonConsume.Builder(params.activity)
                    .setCallback { result ->
                        Logger.instance.log("[Purchase nc-item] result : $result")
                        it.resume(result)
                    }
                    .setSku(params.sku)
                    .build()
                // The purchase is started only after the callback is registered in newParams, so
                // the result cannot arrive before there is a continuation to resume.
                marketManager.purchase(newParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance.log("[Purchase nc-item] time out! ${MembershipManager.config.membershipServer}")
            Result.of(State.HttpRequestTimeout)
        }
    }

    /**
     * Asks the market for existing receipts through BillingHandler.restore, with no SKU filter
     * passed in the params.
     */
    override suspend fun queryReceipts(): Result<IAPReceipts> {

        Logger.instance.log("[Restore from market] start")

        return try {
            suspendCancellableCoroutine {
                val params = RestoreParams.Google.Builder()
                    .setCallback { result ->
                        Logger.instance.log("[Restore from market] result :" + result)
                        it.resume(result)
                    }
                    .build()
                marketManager.restore(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance.log("[Restore from market] time out! ${MembershipManager.config.membershipServer}")
            Result.of(State.HttpRequestTimeout)
        }
    }

    /**
     * The sku is captured by the callback, so each log line names the item whose consumption
     * finished.
     */
    override suspend fun consumeItem(sku: String): Result<ConsumeResult> {

        Logger.instance.log("[Consume] $sku start")

        return try {
            suspendCancellableCoroutine {
                val params = ConsumeParams.Google.Builder(sku)
                    .setCallback { result ->
                        Logger.instance.log("[Consume] $sku result : " + result)
                        it.resume(result)
                    }.build()
                marketManager.consume(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance.log("[Consume] time out! ${MembershipManager.config.membershipServer}")
            Result.of(State.HttpRequestTimeout)
        }
    }

    /**
     * Unlike the other methods this has no try/catch, so a cancellation or exception while
     * suspended reaches the caller instead of becoming a timeout Result.
     */
    override suspend fun purchase(params: PurchaseParams): Result<IAPReceipts> {

        // require throws IllegalArgumentException for any other PurchaseParams, for example a
        // Google NonConsume, which must go through restorePurchase.
        require(params is PurchaseParams.Google.Subs)

        Logger.instance.log("[Purchase subs] start")

        return suspendCancellableCoroutine {
            val newParams = MarketPurchaseParams.Google.Subs.Builder(params.activity)
                .setCallback { result ->
                    Logger.instance.log("[Purchase subs] result :" + result)
                    it.resume(result)
                }
                .setSku(params.sku)
                .setOldReceipt(params.oldReceipt)
                .build()

            marketManager.purchase(newParams)
        }
    }

    override suspend fun querySkuDetails(request: Request): Result<List<SkuDetail>> {

        // Only Google SKU requests carry the skuList and type used below; any other Request fails
        // here with IllegalArgumentException.
        require(request is SkuDetailRequest.Google)

        Logger.instance.log("[Load sku details] start")
        return try {
            suspendCancellableCoroutine {
                val params = SkuDetailParams.Google.Builder()
                    .setCallback { result ->
                        Logger.instance.log("[Load sku details] result : " + result)
                        it.resume(result)
                    }
                    .setSkuList(request.skuList)
                    .setType(request.type)
                    .build()
                marketManager.querySkuDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.instance.log("[Load sku details] time out! ${MembershipManager.config.membershipServer}")
            Result.of(State.HttpRequestTimeout)
        }
    }

    // Only Google in-app purchases are accepted here; non-consumables are the only kind handled.
    override suspend fun restorePurchase(params: PurchaseParams): Result<IAPReceipts> {
        require(params is PurchaseParams.Google.GoogleInApp)
        // NonConsume is the only GoogleInApp; the require already rejected every other kind.
        return when (params) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw IllegalArgumentException()
        }
    }
}
