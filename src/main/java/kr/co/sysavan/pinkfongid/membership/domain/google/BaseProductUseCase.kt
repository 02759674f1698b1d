/*
 * Connects Google Play billing with the membership server to load, buy and refresh product pages.
 * The receipt flows all follow one order: get receipts from the market (stored ones or a new
 * purchase), get an auth code only if the user is logged in, send the receipts to the owned-items
 * repository, then load the product page with that same access token. A failed step returns its
 * Result.Error and skips the steps after it. If reading receipts fails because Google billing is
 * unavailable and the user is logged in, owned items are synced from the server without receipts.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository

/**
 * Open so that subclasses can override fetchProductPage; every flow that ends in a product load
 * goes through that method.
 */
internal open class BaseProductUseCase(
    private val productRepository: ProductSource,
    private val ownedItemRepository: OwnedItemsSource,
    private val marketRepository: BillingSource,
    private val userRepository: UserRepository
) : ProductUseCase {
    /**
     * The pre-live flag lives in the product repository, and each ProductRequest reads it, so
     * toggling it changes later product loads.
     */
    override fun isPreLive(): Boolean = productRepository.isPreLive

    override fun setPreLive(value: Boolean) {
        productRepository.isPreLive = value
    }

    override fun isLoggedIn() = userRepository.isLoggedIn

    override fun getUserId() = ownedItemRepository.userId

    override fun reset() {
        productRepository.invalidate()
    }

    override suspend fun getProducts(): Result<ProductPage> {
        // Requests an auth code even when no user is logged in. Result has only Success and Error,
        // since the when blocks below need no else branch, so the cast always holds.
        val result = userRepository.requestAuthCode(null)
        if (result !is Result.Success) return result as Result.Error

        val accessToken = result.data

        return fetchProductPage(accessToken)
    }

    open suspend fun fetchProductPage(accessToken: String?): Result<ProductPage> {
        // The access token may be null for a logged-out user. The user id comes from the
        // owned-items repository, not the user repository.
        val token = Token(accessToken, ownedItemRepository.userId)
        val params = ProductRequest(token, productRepository.isPreLive)
        val result = productRepository.loadProducts(params, true)

        return result
    }

    /**
     * Asks the market for the products' sale (inApp) and original price SKUs of one Google type
     * and sets them on the products. A SKU the store doesn't return leaves that detail null.
     */
    protected suspend fun setSkuDetails(products: List<Product>, type: InApp.GoogleType) {
        // Collects the sale and original SKUs of all products without duplicates. For example,
        // A(inApp "a", original "b") and B(inApp "a", original none) give ["a", "b"], so the store
        // is asked once.
        val skus = products.flatMap { listOfNotNull(it.inApp?.sku, it.originalPriceInApp?.sku) }.distinct()
        if (skus.isEmpty()) return
        val result = marketRepository.getSkuDetails(SkuDetailRequest.Google(skus, type.value))
        // If the store call fails, the method returns before the loop and leaves every product's
        // details as they were.
        val details = (result as? Result.Success)?.data ?: return
        for (product in products) {
            product.saleDetail = details.find { it.sku == product.inApp?.sku }
            product.originalDetail = details.find { it.sku == product.originalPriceInApp?.sku }
        }
    }

    override suspend fun loadProductPage(): Result<ProductPage> {
        val result = marketRepository.getReceipts()
        if (result !is Result.Success) {
            // Reading receipts failed, so the error may still fall back to a server sync.
            return syncIfLoggedOutToGooglePlay(result as Result.Error)
        }

        val iapReceipts = result.data
        val isLoggedIn = userRepository.isLoggedIn
        var accessToken: String? = null
        // A logged-out user keeps a null token. The ReceiptRequest also carries the flag, so the
        // repository can tell the two cases apart.
        if (isLoggedIn) {
            val authResult = userRepository.requestAuthCode(null)
            if (authResult !is Result.Success) return authResult as Result.Error
            accessToken = authResult.data
        }
        val params = ReceiptRequest(Headers(accessToken), iapReceipts, isLoggedIn)
        val syncResult = ownedItemRepository.fetchOwnedItems(params)
        return when (syncResult) {
            is Result.Success -> {
                // Reuses the token from above so the product load needs no second auth request.
                fetchProductPage(accessToken)
            }

            is Result.Error -> {
                syncResult
            }
        }
    }

    override suspend fun purchase(request: Request): Result<ProductPage> {
        // Any other Request type throws IllegalArgumentException here, before anything reaches the
        // market.
        require(request is PurchaseRequest.Google) { "Failed requirement." }

        val param = when (request) {
            is PurchaseRequest.Google.Subs -> PurchaseParams.Google.Subs.Builder(request.activity)
                .setSku(request.sku)
                .setOldReceipt(request.oldReceipt)
                .build()

            is PurchaseRequest.Google.NcItem -> PurchaseParams.Google.NonConsume.Builder(request.activity)
                .setSku(request.sku)
                .build()

            else -> throw IllegalArgumentException()
        }

        // The purchase result holds the receipts that the server sync below receives.
        val result = marketRepository.purchase(param)

        if (result !is Result.Success) return result as Result.Error

        val iapReceipts = result.data

        // Checks login after the purchase succeeds. If the auth request then fails, the purchase
        // is already made but its receipts are not sent to the server.
        val isLoggedIn = userRepository.isLoggedIn
        var accessToken: String? = null
        if (isLoggedIn) {
            val authResult = userRepository.requestAuthCode(null)
            if (authResult !is Result.Success) return authResult as Result.Error
            accessToken = authResult.data
        }
        val header = Headers(accessToken)
        val params = ReceiptRequest(header, iapReceipts, isLoggedIn)

        val syncResult = ownedItemRepository.fetchOwnedItems(params)
        return when (syncResult) {
            is Result.Success -> {
                fetchProductPage(accessToken)
            }

            is Result.Error -> {
                syncResult
            }
        }
    }

    override suspend fun login(request: Request) {
        userRepository.login(request)
    }

    // When billing is unavailable for a logged-in user, sync owned items from the server instead.
    private suspend fun syncIfLoggedOutToGooglePlay(error: Result.Error): Result<ProductPage> {
        // Logged-out users get the original billing error unchanged.
        if (!userRepository.isLoggedIn) return error

        // Only the GoogleBillingUnavailable state leads to the server sync. Every other error is
        // returned as it is.
        if (error.state != State.GoogleBillingUnavailable) return error

        val result = userRepository.requestAuthCode(null)

        if (result !is Result.Success) return result as Result.Error

        val accessToken = result.data
        val params = OwnedItemRequest(Headers(accessToken))

        // Syncs with only the auth headers and no receipts, since billing could not supply any.
        val syncResult = ownedItemRepository.syncOwnedItems(params)

        return when (syncResult) {
            is Result.Success -> {
                fetchProductPage(accessToken)
            }

            is Result.Error -> {
                syncResult
            }
        }
    }
}
