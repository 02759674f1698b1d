/*
 * Retrofit description of the product server's two page endpoints. Each is a suspend GET whose
 * parameters all go in the query string, and whose body is parsed into the matching
 * ProductPageResponse wrapper.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The product server: the product page of an app for a token (an access token or an rg token).
 */
interface ProductApiService {
    /**
     * The token is nullable. Retrofit leaves out a query parameter whose value is null, so such a
     * request carries no token at all.
     */
    @GET("/api/product/v1/ptv")
    suspend fun getPtv(
        @Query("token") token: String?,
        @Query("token_type") tokenType: String,
        @Query("environment") environment: String,
        @Query("application_id") applicationId: String,
        @Query("market") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Ptv

    @GET("/api/product/v1/interactive")
    suspend fun getInteractive(
        @Query("token") token: String?,
        @Query("token_type") tokenType: String,
        @Query("environment") environment: String,
        @Query("application_id") applicationId: String,
        @Query("market") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Interactive
}
