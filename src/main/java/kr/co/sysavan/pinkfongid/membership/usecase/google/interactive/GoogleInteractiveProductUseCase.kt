/*
 * Google Play use case for interactive products. It adds store details to the page loaded by the
 * base class and implements owned-item deletion, both on its own and after a market consume.
 */
package kr.co.sysavan.pinkfongid.membership.usecase.google.interactive

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository
import kr.co.sysavan.pinkfongid.membership.usecase.DeleteOwnedItemsSource

/**
 * Interactive products on Google Play. Deleting removes the receipts of this rg token from the
 * membership server; by id it first consumes that in-app item at the market.
 */
internal class GoogleInteractiveProductUseCase(
    productRepository: ProductSource,
    private val ownedItemRepository: OwnedItemsSource,
    private val marketRepository: BillingSource,
    userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository),
    DeleteOwnedItemsSource.IdOwnedItemsDeleter {

    /** The page's in-app items get in-app store details, its subscriptions subscription ones. */
    override suspend fun fetchProductPage(accessToken: String?): Result<ProductPage> {
        // The base result is returned unchanged. On failure, or when the page is not Interactive,
        // the product list is empty and both setSkuDetails calls receive empty lists.
        val result = super.fetchProductPage(accessToken)
        val products = ((result as? Result.Success)?.data as? ProductPage.Interactive)?.products.orEmpty()
        // partition keeps the original order, with isNcItem items first. For example, [a(nc),
        // b(sub), c(nc)] becomes ([a, c], [b]).
        val (ncItems, subs) = products.partition { it.isNcItem }
        setSkuDetails(ncItems, InApp.GoogleType.InApp)
        setSkuDetails(subs, InApp.GoogleType.Subs)
        return result
    }

    /**
     * The request carries the repository's userId and 0L.
     */
    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> =
        ownedItemRepository.deleteOwnedItems(DeleteOwnedItemsRequest.Google(ownedItemRepository.userId, 0L))

    /**
     * The consume call finishes before the server deletion starts, and that deletion is the same
     * request deleteOwnedItems sends.
     */
    override suspend fun deleteOwnedItemsById(id: String): Result<DeleteOwnedItemsResponse> {
        (marketRepository as MarketRepositoryImpl).consume(id)
        return deleteOwnedItems()
    }
}
