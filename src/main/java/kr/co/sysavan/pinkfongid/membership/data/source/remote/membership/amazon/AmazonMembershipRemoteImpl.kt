/*
 * Registers Amazon purchase receipts through MembershipApiService as the market-specific
 * registerPurchase that BaseMembershipRemote.registerReceipts forwards to, with the call wrapped
 * in loadRemote to yield a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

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

class AmazonMembershipRemoteImpl(
    private val apiService: MembershipApiService
) : BaseMembershipRemote(apiService) {
    override suspend fun registerPurchase(request: Request): Result<RegisterResponse> {
        // Only a ReceiptRequest is accepted, and the smart cast gives access to headers, appId and
        // receipts; other types throw IllegalArgumentException.
        require(request is ReceiptRequest)

        Logger.log("[Receipts register] $request")
        return loadRemote {
            // The receipts are cast to IAPReceipts.Amazon inside the loadRemote block, so receipts
            // of any other kind fail with ClassCastException there.
            apiService.registerAmazonReceipts(
                request.headers.headerMap,
                Market.currentMarket.marketName,
                request.appId,
                request.receipts as IAPReceipts.Amazon
            )
        }
    }
}
