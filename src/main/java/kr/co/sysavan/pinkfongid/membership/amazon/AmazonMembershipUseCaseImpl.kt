/*
 * Runs membership sync and purchase for Amazon billing by pairing store receipts with the server's
 * owned items. Both paths get receipts from the billing source and request an auth code only when
 * the user is logged in. They then send the receipts and that code to the owned-items source, and
 * an auth-code error is returned at once. The owned-items list and cache clearing go to the
 * owned-items source, and logout goes to the user repository.
 */
package kr.co.sysavan.pinkfongid.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository

class AmazonMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemsSource,
    private val marketRepository: BillingSource,
    private val userRepository: UserRepository
) : MembershipUseCase {
    override suspend fun sync(): Result<List<OwnedItem>> {

        // Login state is read before the receipts because it decides both the auth-code request
        // and whether the error branch may fall back.
        val isLoggedIn = userRepository.isLoggedIn()
        val receiptsResult = marketRepository.getReceipts()
        return when (receiptsResult) {
            is Result.Success -> {
                val iapReceipts = receiptsResult.data
                // A logged-out user sends a null auth code with isLogin false. A failed auth-code
                // request returns its error from sync before the owned-items source is contacted.
                val authCode = if (isLoggedIn) {
                    val response = userRepository.requestAuthCode(null)
                    when (response) {
                        is Result.Success -> response.data
                        is Result.Error -> return response
                    }
                } else {
                    null
                }
                ownedItemRepository.fetchOwnedItems(
                    ReceiptRequest(
                        headers = Headers(authCode),
                        receipts = iapReceipts,
                        isLogin = isLoggedIn
                    )
                )
            }

            is Result.Error -> {
                // A logged-out Amazon billing account falls back to the server-side owned items
                if (isLoggedIn && receiptsResult.state == State.AmazonBillingLoggedOut) {
                    val response = userRepository.requestAuthCode(null)
                    when (response) {
                        is Result.Success -> {
                            // Since no receipts are available here, the server is asked for owned
                            // items using only the auth code.
                            ownedItemRepository.syncOwnedItems(
                                OwnedItemRequest(headers = Headers(response.data))
                            )
                        }
                        is Result.Error -> response
                    }
                } else {
                    // Any other billing error, or this error for a logged-out user, is returned
                    // unchanged.
                    receiptsResult
                }
            }
        }
    }

    /**
     * Unlike sync, login state is read only after a successful purchase, so a failed purchase
     * returns its error without any auth-code request.
     */
    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        val purchaseResult = marketRepository.purchase(params)
        return when (purchaseResult) {
            is Result.Success -> {
                val iapReceipts = purchaseResult.data
                val isLoggedIn = userRepository.isLoggedIn()
                val authCode = if (isLoggedIn) {
                    val response = userRepository.requestAuthCode(null)
                    when (response) {
                        is Result.Success -> response.data
                        is Result.Error -> return response
                    }
                } else {
                    null
                }
                ownedItemRepository.fetchOwnedItems(
                    ReceiptRequest(
                        headers = Headers(authCode),
                        receipts = iapReceipts,
                        isLogin = isLoggedIn
                    )
                )
            }
            is Result.Error -> {
                purchaseResult
            }
        }
    }

    /**
     * Returns the list cached by the owned-items source rather than fetching it again.
     */
    override val ownedItems: List<OwnedItem>
        get() = ownedItemRepository.cachedOwnedItems

    override suspend fun logout(): Boolean {
        return userRepository.logout(null)
    }

    override fun clearOwnedItems() {
        // Only the owned-items cache is cleared; the user session is left as it is.
        ownedItemRepository.clearCache()
    }
}
