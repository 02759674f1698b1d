/*
 * Serves the product page from a cache that sits in front of a remote source. loadProducts picks
 * the path: with refresh it goes straight to forceFetchPage, otherwise fetchPage returns the
 * cached page and fetches only when the cache is empty. A successful fetch unwraps either response
 * variant into its page and overwrites the cache. A failed fetch returns the cached page with the
 * error attached, or the bare error when nothing is cached. The pre-live flag and invalidate work
 * directly on the same cache.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.common.Logger
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote

internal class ProductRepositoryImpl(
    private val remote: ProductRemote,
    private val cache: ProductCache
) : ProductSource {
    private suspend fun forceFetchPage(request: ProductRequest): Result<ProductPage> {
        Logger.instance.log("[Force fetch page] $request")
        return when (val result = remote.getPage(request)) {
            is Result.Success -> {
                val page = when (val response = result.data) {
                    is ProductPageResponse.Ptv -> response.page
                    is ProductPageResponse.Interactive -> response.page
                }

                // Storing the page here lets later non-refresh loads and later remote failures
                // reuse it.
                cache.productPage = page
                Result.of(page)
            }
            is Result.Error -> {
                // On a remote error, fall back to the cached page and keep the error attached
                val r = cache.productPage
                if (r != null) {
                    val cached = Result.of(r, result.exception)
                    Logger.instance.log("[Force fetch page] error. but load cache\n${cached.data}")
                    cached
                } else {
                    Logger.instance.log("[Force fetch page] error. and cache NULL!!")
                    // With nothing cached, the remote Error result is passed through unchanged.
                    result
                }
            }
        }

    }

    private suspend fun fetchPage(request: ProductRequest): Result<ProductPage> {
        Logger.instance.log("[Fetch page] $request")
        val r = cache.productPage
        return if (r != null) {
            // A cached page is returned without contacting the remote, whatever request is passed.
            Result.of(r).also {
                Logger.instance.log("[Fetch page] Success load page in cache.\n${it.data}")
            }
        } else {
            forceFetchPage(request).also {
                Logger.instance.log("[Fetch page] Cache is null.")
            }
        }
    }


    override suspend fun loadProducts(
        request: ProductRequest,
        refresh: Boolean
    ): Result<ProductPage> {
        return if (refresh)
            forceFetchPage(request)
        else
            fetchPage(request)
    }

    override fun setPreLive(preLive: Boolean) {
        cache.isPreLiveMode = preLive
    }

    override fun isPreLive(): Boolean = cache.isPreLiveMode


    override fun invalidate() {
        cache.clear()
    }
}
