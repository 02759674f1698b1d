/*
 * Turns the callback-based Amazon billing calls of BillingHandler into suspend functions for
 * MarketRemote. Each call builds an Amazon params object whose callback resumes the suspended
 * coroutine, then passes that object to the handler. Exceptions are caught and returned as a
 * Result instead of being thrown. Purchase and restore share one private path, and consumeItem
 * returns an error result without calling the handler.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.co.sysavan.pinkfongid.membership.BillingHandler
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

internal class AmazonMarketRemoteImpl(private val marketManager: BillingHandler) : MarketRemote {

    /**
     * Any exception, including cancellation of the waiting coroutine, becomes
     * State.HttpRequestTimeout rather than being rethrown.
     */
    override suspend fun queryReceipts(): Result<IAPReceipts> = try {
        suspendCancellableCoroutine {
            RestoreParams.Amazon.Builder()
                .setCallback { result: Result<IAPReceipts> ->
                    it.resume(result)
                }
                .setReset(true)
                .build()
                .apply { marketManager.restore(this) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Result.of(State.HttpRequestTimeout)
    }

    override suspend fun consumeItem(token: String): Result<ConsumeResult> =
        Result.of(State.UnknownError)

    override suspend fun purchase(params: PurchaseParams): Result<IAPReceipts> =
        purchaseInternal(params)

    override suspend fun querySkuDetails(request: Request): Result<List<SkuDetail>> {
        // This check runs before the try block, so a request of the wrong type throws
        // IllegalArgumentException to the caller instead of coming back as a Result.
        require(request is SkuDetailRequest.Amazon)
        return try {
            suspendCancellableCoroutine {
                SkuDetailParams.Amazon.Builder()
                    .setSkuList(request.skuList)
                    .setCallback { result: Result<List<SkuDetail>> ->
                        it.resume(result)
                    }
                    .build()
                    .apply { marketManager.querySkuDetails(this) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Unlike queryReceipts, this wraps the caught exception itself in the Result rather
            // than a fixed state.
            Result.of(e)
        }
    }

    /**
     * Restoring uses the same purchase request as purchase.
     */
    override suspend fun restorePurchase(params: PurchaseParams): Result<IAPReceipts> =
        purchaseInternal(params)

    private suspend fun purchaseInternal(params: PurchaseParams): Result<IAPReceipts> = try {
        suspendCancellableCoroutine {
            // Only params.sku is read; the handler's Result resumes the coroutine unchanged.
            MarketPurchaseParams.Amazon(params.sku) { result: Result<IAPReceipts> ->
                it.resume(result)
            }.apply { marketManager.purchase(this) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Result.of(e)
    }
}
