/*
 * Wraps a MarketRemote as a BillingSource, passing receipt, SKU-detail and consume requests
 * straight to the remote and routing purchases by the kind of PurchaseParams. Success values are
 * rewrapped with Result.of and errors are handed back unchanged, so callers see the remote's
 * outcome as it is. No state is held beyond the remote.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote

/**
 * Billing Source 에대한 Repository
 */
internal class MarketRepositoryImpl(
    private val remote: MarketRemote
) : BillingSource {

    override suspend fun getReceipts(): Result<IAPReceipts> {
        return when (val result = remote.queryReceipts()) {
            is Result.Error -> result
            is Result.Success -> {
                Result.of(result.data)
            }
        }
    }

    /**
     * Not part of BillingSource; hands the purchase token to the remote and returns its result as
     * is.
     */
    suspend fun consume(token: String): Result<ConsumeResult> {
        return remote.consumeItem(token)
    }

    /**
     * Google subscriptions go through remote.purchase, while Google in-app and Amazon params both
     * go through remote.restorePurchase; any other PurchaseParams subtype yields
     * State.UnknownError without calling the remote.
     */
    override suspend fun purchase(params: PurchaseParams): Result<IAPReceipts> {
        return when (params) {
            is PurchaseParams.Google.Subs -> purchaseSubs(params)

            is PurchaseParams.Google.GoogleInApp -> purchaseInApp(params)

            is PurchaseParams.Amazon -> remote.restorePurchase(params)

            else -> Result.of(State.UnknownError)
        }
    }

    override suspend fun getSkuDetails(request: SkuDetailRequest): Result<List<SkuDetail>> {
        return remote.querySkuDetails(request)
    }

    private suspend fun <T : PurchaseParams> purchaseSubs(
        params: T
    ): Result<IAPReceipts> {
        return when (val result = remote.purchase(params)) {
            is Result.Error -> result
            is Result.Success -> {
                Result.of(result.data)
            }
        }
    }

    private suspend fun <T : PurchaseParams> purchaseInApp(
        params: T
    ): Result<IAPReceipts> {
        return when (val result = remote.restorePurchase(params)) {
            is Result.Error -> result
            is Result.Success -> {
                Result.of(result.data)
            }
        }
    }
}
