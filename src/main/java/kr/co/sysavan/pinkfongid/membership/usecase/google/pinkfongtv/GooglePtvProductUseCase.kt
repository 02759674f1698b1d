package kr.co.sysavan.pinkfongid.membership.usecase.google.pinkfongtv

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
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository)
