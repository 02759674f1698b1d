/*
 * Fetches the Pinkfong TV product page. A ProductRequest's token value and type, environment,
 * application id, market and language are passed to getPtv, and the reply is cast to the Ptv page
 * type. Either that page or the caught exception is returned as a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

internal class PtvProductRemoteImpl(
    private val api: ProductApiService
) : ProductRemote{
    override suspend fun<T : Request> getPage(
        request: T,
    ):Result<out ProductPageResponse> {
        // Runs before the try, so a wrong request type escapes as IllegalArgumentException.
        require(request is ProductRequest)
        Logger.log("[Load page at PTV] Pre-live : ${request.isPreLive} Token: ${request.token}")

        val response = try {
            request.run {
                // A reply of another page type raises ClassCastException here, which the catch
                // below turns into an error Result.
                api.getPtv(token.value, token.type, environment, applicationId, market, lang) as ProductPageResponse.Ptv
            }
        } catch (error: Exception) {
            Logger.log("[Load page at PTV] error. ${error.printStackTrace()}")
            return Result.of(error)
        }
        Logger.log("[Load page at PTV] Response :\n$response")
        return Result.of(response)
    }
}
