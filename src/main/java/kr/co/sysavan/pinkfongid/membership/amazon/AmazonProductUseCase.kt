/*
 * Loads and refreshes the Amazon storefront product page. Receipts come from the billing source,
 * either from a new purchase or from stored receipts, and are sent to the owned-items source. The
 * product page is then reloaded. Every path that succeeds ends in fetchProduct, which builds a
 * Token from an optional auth code plus the stored user id. An auth code is requested only when
 * the user is logged in, except in getProducts, which always asks for one. A failed step usually
 * returns its Result.Error at once, so later steps do not run.
 */
package kr.co.sysavan.pinkfongid.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository

internal open class AmazonProductUseCase(
  private val productRepository: ProductSource,
  private val ownedItemRepository: OwnedItemsSource,
  private val marketRepository: BillingSource,
  private val userRepository: UserRepository
): ProductUseCase {

  override fun getUserId(): String = ownedItemRepository.getUserId()

  override fun reset() = productRepository.invalidate()

  override fun isLoggedIn(): Boolean = userRepository.isLoggedIn()

  override fun setPreLive(preLive: Boolean) = productRepository.setPreLive(preLive)

  override fun isPreLive(): Boolean = productRepository.isPreLive()

  override suspend fun getProducts(): Result<ProductPage> {
    val authResult = userRepository.requestAuthCode(null)
    // Any result that is not Success is cast to Result.Error and returned, so fetchProduct never
    // runs without an auth code here.
    if (authResult !is Result.Success) return authResult as Result.Error

    return fetchProduct(authResult.data)
  }

  /**
   * A null authCode, as in a logged-out purchase, still gives a Token that carries the user id and
   * the current pre-live flag.
   */
  open suspend fun fetchProduct(authCode: String?): Result<ProductPage> {
    val token = Token(authCode, ownedItemRepository.getUserId())
    val productRequest = ProductRequest(token, productRepository.isPreLive())
    return productRepository.loadProducts(productRequest, true)
  }

  override suspend fun purchase(request: Request): Result<ProductPage> {
    // Any other Request type throws IllegalArgumentException. After this check the request is
    // smart-cast, which is what makes sku readable.
    require(request is PurchaseRequest.Amazon)

    val purchaseParams = PurchaseParams.Amazon(request.sku, null)
    val iapReceipts = when (val purchaseResult = marketRepository.purchase(purchaseParams)) {
      is Result.Success -> purchaseResult.data
      is Result.Error -> return purchaseResult
    }

    // Login state is read only after the purchase succeeds. If the user is logged out, the
    // receipts go with isLogin false and no auth code, and products are fetched with a null code.
    val isLoggedIn = userRepository.isLoggedIn()
    var authCode: String? = null
    if (isLoggedIn) {
      val authResult = userRepository.requestAuthCode(null)
      if (authResult !is Result.Success) return authResult as Result.Error

      authCode = authResult.data
    }

    val headers = Headers(authCode)
    val ownedItemRequest = ReceiptRequest(
      headers = headers,
      receipts = iapReceipts,
      isLogin = isLoggedIn)

    // Products are reloaded only after the owned-items source accepts the receipts. Its error is
    // returned unchanged, and no reload happens then.
    return when (val ownedItem = ownedItemRepository.fetchOwnedItems(ownedItemRequest)) {
      is Result.Success -> fetchProduct(authCode)
      is Result.Error -> ownedItem
    }
  }

  override suspend fun login(request: Request) {
    userRepository.login(request)
  }

  override suspend fun loadProductPage(): Result<ProductPage> {
    val receiptsResult = marketRepository.getReceipts()
    // A receipts failure is not returned directly, because syncIfLoggedOut may recover from it and
    // still produce a product page.
    if (receiptsResult !is Result.Success) return syncIfLoggedOut(receiptsResult as Result.Error)

    val receipts = receiptsResult.data
    val isLoggedIn = userRepository.isLoggedIn()
    val token = if (isLoggedIn) {
      val authResult = userRepository.requestAuthCode(null)
      if (authResult !is Result.Success) return authResult as Result.Error
      authResult.data
    } else {
      null
    }

    val headers = Headers(token)
    val ownedItemRequest = ReceiptRequest(
      headers = headers,
      receipts = receipts,
      isLogin = isLoggedIn)

    return when (val ownedItem = ownedItemRepository.fetchOwnedItems(ownedItemRequest)) {
      is Result.Success -> fetchProduct(token)
      is Result.Error -> ownedItem
    }
  }

  /**
   * When a logged-in user gets a logged-out error from Amazon billing,
   * syncs the owned items from the server and reloads the products.
   */
  private suspend fun syncIfLoggedOut(error: Result.Error): Result<ProductPage> {
    // Recovery happens only when the user is logged in and the error state is the same object as
    // State.AmazonBillingLoggedOut, since !== compares identity. Any other error passes straight
    // through.
    if (!userRepository.isLoggedIn()) return error
    else if (error.state !== State.AmazonBillingLoggedOut) return error

    val authResult = userRepository.requestAuthCode(null)
    if (authResult !is Result.Success) return authResult as Result.Error

    val authCode = authResult.data
    // With no receipts available, the owned items are synced with just the auth header. Products
    // are then loaded with that same code.
    val request = OwnedItemRequest(Headers(authCode))
    return when (val result = ownedItemRepository.syncOwnedItems(request)) {
      is Result.Success -> fetchProduct(authCode)
      is Result.Error -> result
    }
  }
}
