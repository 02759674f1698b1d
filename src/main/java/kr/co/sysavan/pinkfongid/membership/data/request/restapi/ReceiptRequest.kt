package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** Registers the market's receipts of this app with the membership server. */
data class ReceiptRequest(
    val headers: Headers,
    val receipts: IAPReceipts,
    val isLogin: Boolean,
    val appId: String = MembershipManager.applicationId
) : Request
