package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** Asks the membership server for the owned items of this app, by access token or rg token. */
data class OwnedItemRequest(
    val headers: Headers,
    val rgToken: String? = null,
    val appId: String = MembershipManager.applicationId
) : Request
