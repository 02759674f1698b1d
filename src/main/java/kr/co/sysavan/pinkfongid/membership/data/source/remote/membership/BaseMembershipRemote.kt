/*
 * Implements the owned-item and receipt calls shared by membership remotes on top of
 * MembershipApiService, passing the current market's name to each request. Every call runs inside
 * loadRemote, so callers get a Result rather than the raw API response. registerReceipts forwards
 * to registerPurchase, which each subclass supplies for its own market.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote

abstract class BaseMembershipRemote(
    private val apiService: MembershipApiService
) : MembershipRemote {
    override suspend fun getOwnedItems(request: Request): Result<OwnedItemResponse> {
        // The require smart-casts request to OwnedItemRequest; any other Request type throws
        // IllegalArgumentException before a network call is made.
        require(request is OwnedItemRequest)

        return loadRemote {
            // When rgToken is set it identifies the user; when it is null, the run branch sends
            // the access-token headers instead.
            request.rgToken?.let {
                Logger.log("[Load owned items] with rg token $request")
                apiService.getOwnedIAPItemsWithRgToken(Market.currentMarket.marketName, request.appId, it, false)
            } ?: run {
                Logger.log("[Load owned items] with access token $request")
                apiService.getOwnedIAPItems(request.headers.headerMap, Market.currentMarket.marketName, request.appId, false)
            }
        }
    }

    override suspend fun registerReceipts(request: Request): Result<RegisterResponse> {
        return registerPurchase(request)
    }

    override suspend fun deleteOwnedItems(request: Request): Result<DeleteOwnedItemsResponse> {
        require(request is DeleteOwnedItemsRequest)

        Logger.log("[Delete owned items] with rg token $request")
        return loadRemote {
            // An ownerId of 0L is sent as null, so 0 gives null and 42 gives 42.
            val ownerId = if (request.ownerId == 0L) null else request.ownerId
            apiService.deleteIapReceipts(Market.currentMarket.marketName, request.rgToken, ownerId)
        }
    }
}
