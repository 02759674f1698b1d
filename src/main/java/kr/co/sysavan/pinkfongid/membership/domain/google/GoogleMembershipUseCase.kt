/*
 * When the market returns receipts, sync and purchase both end in register. An auth code is
 * fetched only for a logged-in user, then the receipts and code go to the owned-item source, and
 * that source's result is returned. Every error along the way is returned unchanged, so the caller
 * sees the first failure.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase

/**
 * Owned items come from the server, fed with Google Play receipts, as for Amazon. When Play
 * billing is unavailable, a logged-in user's items are asked for with the access token alone.
 */
class GoogleMembershipUseCase(
    private val ownedItemRepository: OwnedItemsSource,
    private val marketRepository: BillingSource,
    private val userRepository: UserRepository
) : MembershipUseCase {
    override suspend fun sync(): Result<List<OwnedItem>> {
        // Login state is read once, before the receipts are fetched. The same value decides both
        // the billing-unavailable fallback and whether register asks for an auth code.
        val isLoggedIn = userRepository.isLoggedIn()
        return when (val receiptsResult = marketRepository.getReceipts()) {
            is Result.Success -> register(receiptsResult.data, isLoggedIn)
            is Result.Error -> {
                // Only a logged-in user with billing unavailable falls back. For example, a
                // logged-out user with GoogleBillingUnavailable, or a logged-in user with any
                // other error state, gets the receipts error unchanged.
                if (isLoggedIn && receiptsResult.state == State.GoogleBillingUnavailable) {
                    // The fallback calls syncOwnedItems with an OwnedItemRequest whose rg token
                    // stays null, so the server is asked by the auth code in the headers alone.
                    when (val response = userRepository.requestAuthCode(null)) {
                        is Result.Success -> ownedItemRepository.syncOwnedItems(OwnedItemRequest(Headers(response.data)))
                        is Result.Error -> response
                    }
                } else {
                    receiptsResult
                }
            }
        }
    }

    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        // Unlike sync, purchase reads the login state only after the market purchase succeeds.
        return when (val purchaseResult = marketRepository.purchase(params)) {
            is Result.Success -> register(purchaseResult.data, userRepository.isLoggedIn())
            is Result.Error -> purchaseResult
        }
    }

    private suspend fun register(iapReceipts: IAPReceipts, isLoggedIn: Boolean): Result<List<OwnedItem>> {
        // A failed auth code request returns early, so receipts are never registered without a
        // code for a logged-in user.
        val authCode = if (isLoggedIn) {
            when (val response = userRepository.requestAuthCode(null)) {
                is Result.Success -> response.data
                is Result.Error -> return response
            }
        } else {
            null
        }
        // isLoggedIn goes into the request as well as deciding the header, so a logged-out
        // registration sends Headers(null) and false.
        return ownedItemRepository.fetchOwnedItems(ReceiptRequest(Headers(authCode), iapReceipts, isLoggedIn))
    }

    override val ownedItems: List<OwnedItem>
        get() = ownedItemRepository.cachedOwnedItems

    override suspend fun logout(): Boolean = userRepository.logout(null)

    /**
     * Clears only the owned-item cache and does not log out; MembershipHelperImpl calls logout
     * before this.
     */
    override fun clearOwnedItems() {
        ownedItemRepository.clearCache()
    }
}
