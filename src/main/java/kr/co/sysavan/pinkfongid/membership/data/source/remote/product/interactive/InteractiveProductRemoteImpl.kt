/*
 * Loads the Interactive product page for a ProductRequest. The request's token, environment,
 * application id, market and language go to the product API. The reply, or any exception thrown
 * while fetching or casting it, is wrapped in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

internal class InteractiveProductRemoteImpl(
    private val api: ProductApiService
) : ProductRemote {
    override suspend fun <T : Request> getPage(
        request: T,
    ): Result<out ProductPageResponse> {
        // This check sits outside the try, so a request of another type throws to the caller
        // instead of becoming an error Result.
        require(request is ProductRequest)
        Logger.log("[Load page at Interactive] Pre-live : ${request.isPreLive} Token: ${request.token}")
        val response = try {
            request.run {
                api.getInteractive(token.value, token.type, environment, applicationId, market, lang) as ProductPageResponse.Interactive
            }
        } catch (error: Exception) {
            Logger.log("[Load page at Interactive}] error. ${error.printStackTrace()}")
            // Returning from the catch leaves the function early, so the success logging below
            // runs only when a response was obtained.
            return Result.of(error)
        }
        Logger.log("[Load page at Interactive}] Response :\n$response")
        return Result.of(response)
    }
}
