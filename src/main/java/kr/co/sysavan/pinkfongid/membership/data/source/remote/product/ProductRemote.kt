/*
 * Fetches a product page for any request type and reports the outcome as a Result, whose success
 * holds a Ptv or Interactive page response.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

interface ProductRemote {
    suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse>
}
