package kr.co.sysavan.pinkfongid.membership.data

/**
 * One product screen as the product server sends it: the header banner, the products and the
 * notices. The banner is typed NavigationHeader so Gson can build it.
 */
sealed class ProductPage {
    abstract val banner: NavigationHeader?
    abstract val notices: List<Notice>?

    data class Ptv(
        override val banner: NavigationHeader?,
        val products: List<Product.Ptv>?,
        override val notices: List<Notice>?
    ) : ProductPage()

    data class Interactive(
        override val banner: NavigationHeader?,
        val products: List<Product.Interactive>?,
        override val notices: List<Notice>?
    ) : ProductPage()
}
