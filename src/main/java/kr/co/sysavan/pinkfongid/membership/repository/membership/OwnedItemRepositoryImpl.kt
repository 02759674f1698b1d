/*
 * Keeps the user's owned items in MembershipCache in step with the membership server.
 * fetchOwnedItems registers receipts on a logged-in or logged-out path, and syncOwnedItems asks
 * the server for the current list; on success each stores the active items and receipt hash in the
 * cache. When a server call fails, cached items are returned together with the error, and the bare
 * error only when the cache holds none.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.hashReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote

/**
 * OwnedItem 의 대한 Repository
 */
internal class OwnedItemRepositoryImpl(
    private val remote: MembershipRemote,
    private val cache: MembershipCache
) : OwnedItemsSource {

    /**
     * 로그인 상태일때 Pull
     */
    private suspend fun fetchReceiptWithLoggedIn(request: ReceiptRequest): Result<List<OwnedItem>> {
        // Clearing the id and hash first means a failed registration leaves neither set, so
        // getUserId cannot report an id from an earlier call.
        cache.userId = null
        cache.receiptHash = null

        return when (val result = remote.registerPurchase(request)) {
            is Result.Error -> {
                cache.ownedItems?.let {
                    // Cached items are filtered with filterActive again at read time, and the
                    // server's exception travels alongside them.
                    Result.of(it.filterActive(), result.exception)
                } ?: result
            }

            is Result.Success -> {
                val (ownedItems, isReceiptRegistered, userId, receiptHash) = result.data

                val items = ownedItems.filterActive()

                // The returned userId is stored only when the server reports the receipt as
                // registered; otherwise it stays null from the clearing above.
                if (isReceiptRegistered) {
                    cache.userId = userId
                }
                cache.receiptHash = request.receipts.receiptData.receipts.hashReceipts()
                cache.ownedItems = items
                cache.receiptHash = receiptHash

                Result.of(items)
            }
        }
    }

    /**
     * 로그아웃 상태에서 Pull
     */
    private suspend fun fetchReceiptWithLoggedOut(request: ReceiptRequest): Result<List<OwnedItem>> {
        // Cleared first; a registration below keeps the server's rg token as the userId.
        cache.userId = null

        val data = request.receipts.receiptData.receipts
        // With no receipts there is nothing to register, so the whole cache is cleared and an
        // empty list returned without calling the server; a null list is treated the same.
        if (data.isNullOrEmpty()) {
            clearCache()
            return Result.of(emptyList())
        }

        cache.receiptHash = null
        return when (val result = remote.registerReceipts(request)) {
            is Result.Success -> {
                val (ownedItems, _, userHash, receiptHash) = result.data
                val items = ownedItems.filterActive()

                cache.ownedItems = items
                cache.userId = userHash
                cache.receiptHash = receiptHash

                Result.of(items)
            }

            is Result.Error -> cache.ownedItems?.let {
                Result.of(it, result.exception)
            } ?: result
        }
    }

    override suspend fun fetchOwnedItems(request: Request): Result<List<OwnedItem>> {
        // Request Owned Item
        require(request is ReceiptRequest)

        // The isLogin flag on the request, not any cached state, picks the registration path.
        return if (request.isLogin) {
            fetchReceiptWithLoggedIn(request)
        } else {
            fetchReceiptWithLoggedOut(request)
        }
    }

    override fun getCachedOwnedItems(): List<OwnedItem> {
        // Reads only the cache, with no server call; a missing list yields an empty one.
        return cache.ownedItems?.filterActive() ?: emptyList()
    }

    override suspend fun syncOwnedItems(request: Request): Result<List<OwnedItem>> {
        require(request is OwnedItemRequest)

        Logger.log("[Fetch owned items] Request $request")

        return when (val response = remote.getOwnedItems(request)) {
            is Result.Success -> {
                Logger.log("[Fetch owned items] Save owned items in cache")

                val (ownedItems, receiptHash) = response.data
                val items = ownedItems.filterActive()
                cache.receiptHash = receiptHash
                cache.ownedItems = items

                Result.of(items)
            }

            is Result.Error -> cache.ownedItems?.let {
                Logger.log("[Fetch owned items] Error! but load cache $it")
                Result.of(it.filterActive(), response.exception)
            } ?: response
        }
    }

    override fun getUserId(): String? {
        return cache.userId
    }

    override suspend fun deleteOwnedItems(request: Request
    ): Result<DeleteOwnedItemsResponse> {
        // The user id is dropped before the delete call, whatever its result.
        cache.userId = null
        return remote.deleteOwnedItems(request)
    }

    override fun clearCache() {
        cache.clearCache()
    }
}
