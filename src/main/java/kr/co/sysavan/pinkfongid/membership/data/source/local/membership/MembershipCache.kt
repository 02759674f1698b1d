package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/**
 * The owned items last answered by the membership server, the rg token (userId) and receipt hash
 * it gave, kept for use offline.
 */
interface MembershipCache {
    var ownedItems: List<OwnedItem>?
    var userId: String?
    var receiptHash: String?

    fun setOfflineExpiresDate(expiresDate: Long)

    fun clearCache()
}
