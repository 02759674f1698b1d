/*
 * Fetches the product page through the base use case and, when it is a successful Pinkfong TV
 * page, hands its products to setSkuDetails as subscriptions before returning the page.
 */
package kr.co.sysavan.pinkfongid.membership.usecase.google.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository

/** Pinkfong TV products on Google Play. */
internal class GooglePtvProductUseCase(
    productRepository: ProductSource,
    ownedItemRepository: OwnedItemsSource,
    marketRepository: BillingSource,
    userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository) {

    /** Every PTV product is a subscription: it gets subscription store details. */
    override suspend fun fetchProductPage(accessToken: String?): Result<ProductPage> {
        // The base class builds the page, and accessToken is passed on unchanged, null included.
        val result = super.fetchProductPage(accessToken)
        // A failed result or a page of another kind yields an empty list, so setSkuDetails is
        // still called, but with no products.
        setSkuDetails(((result as? Result.Success)?.data as? ProductPage.Ptv)?.products.orEmpty(), InApp.GoogleType.Subs)
        // The same result object is returned whatever the lookup did.
        return result
    }
}
