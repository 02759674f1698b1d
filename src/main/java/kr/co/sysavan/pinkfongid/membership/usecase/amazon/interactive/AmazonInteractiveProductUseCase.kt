package kr.co.sysavan.pinkfongid.membership.usecase.amazon.interactive

import kr.co.sysavan.pinkfongid.membership.amazon.AmazonProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository

/** Interactive products on Amazon. */
internal class AmazonInteractiveProductUseCase(
    productRepository: ProductSource,
    ownedItemRepository: OwnedItemsSource,
    marketRepository: BillingSource,
    userRepository: UserRepository
) : AmazonProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository)
