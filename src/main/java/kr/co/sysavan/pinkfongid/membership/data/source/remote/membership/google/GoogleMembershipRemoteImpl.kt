/*
 * Registers a Google Play purchase receipt with the membership server. It sends the request's
 * headers, app id and receipts, plus the name of the market selected at call time. The call runs
 * inside loadRemote, whose Result is returned.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService

internal class GoogleMembershipRemoteImpl(
    private val apiService: MembershipApiService
) : BaseMembershipRemote(apiService){
    override suspend fun registerPurchase(request: Request): Result<RegisterResponse> {
        // Any other Request type fails here with IllegalArgumentException before anything is
        // logged or sent.
        require(request is ReceiptRequest)
        Logger.log("[Receipts register] $request")
        return loadRemote {
            request.run {
                // The receipts must be the Google variant, or this cast fails inside the
                // loadRemote block.
                apiService.registerGoogleReceipts(headers.headerMap, Market.currentMarket.marketName, appId, receipts as IAPReceipts.Google)
            }
        }
    }
}
