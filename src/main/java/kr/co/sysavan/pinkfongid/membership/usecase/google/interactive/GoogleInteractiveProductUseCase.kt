package kr.co.sysavan.pinkfongid.membership.usecase.google.interactive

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

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> =
        ownedItemRepository.deleteOwnedItems(DeleteOwnedItemsRequest.Google(ownedItemRepository.userId, 0L))

    override suspend fun deleteOwnedItemsById(id: String): Result<DeleteOwnedItemsResponse> {
        (marketRepository as MarketRepositoryImpl).consume(id)
        return deleteOwnedItems()
    }
}
