package kr.co.sysavan.pinkfongid.membership.usecase

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

/**
 * The owned items of this app: synced from the market's receipts through the membership server,
 * bought, and forgotten on logout.
 */
interface MembershipUseCase {
    /** The cached owned items; no request is made. */
    val ownedItems: List<OwnedItem>

    suspend fun sync(): Result<List<OwnedItem>>

    suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>>

    /** Logs the account out; true when it succeeded. */
    suspend fun logout(): Boolean

    fun clearOwnedItems()
}
