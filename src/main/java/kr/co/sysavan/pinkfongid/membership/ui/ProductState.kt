/*
 * Models a list row that pairs a Product with the login flag and decides how subscription,
 * purchase and discount are shown. Each subclass supplies the three flag rules from its product's
 * fields. The base class derives discountPercent from Google SKU micro prices, giving null when
 * the discount is hidden, a price detail is missing or not Google, or the percent falls outside
 * 1..100.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

sealed class ProductState<out T : Product> : ListItem() {

    abstract val product: T

    abstract val isLoggedIn: Boolean

    abstract fun hasSubscription(): Boolean

    abstract fun isPurchaseDisabled(): Boolean

    abstract fun isDiscountHidden(): Boolean

    /**
     * The range check drops zero or negative discounts (sale at or above original) and values
     * above 100.
     */
    val discountPercent: Int?
        get() = if (isDiscountHidden()) null
        else calculateDiscount()?.takeIf { it in (1..100) }

    private fun calculateDiscount(): Int? {
        val saleDetail = product.saleDetail ?: return null
        val originalDetail = product.originalDetail ?: return null

        if (saleDetail is SkuDetail.Google && originalDetail is SkuDetail.Google) {
            val sale = saleDetail.priceAmountMicros
            val original = originalDetail.priceAmountMicros
            // Example: an original of 10,000,000 micros and a sale of 7,500,000 give 0.25 × 100 =
            // 25, and toInt truncates 33.3 to 33. An original of 0 yields NaN or negative
            // infinity, which toInt maps to 0 or Int.MIN_VALUE, and both are filtered out.
            return (((original - sale).toFloat() / original) * 100).toInt()
        }

        return null
    }

    /**
     * Uses the same three rules as InteractiveItem, kept as separate copies.
     */
    data class PtvItem(
        override val product: Product.Ptv,
        override val isLoggedIn: Boolean
    ) : ProductState<Product.Ptv>() {

        /**
         * A plain subscription or a pending down/upgrade in this store counts here, yet neither
         * disables purchase nor hides the discount.
         */
        override fun hasSubscription(): Boolean {
            return product.isSubscribed
                || product.isReadyForDownUpGrade
                || product.isSubscribedFromOtherStores
                || product.isScheduledSale
                || product.isReadyForDownUpGradeFromOtherStore
        }

        override fun isPurchaseDisabled(): Boolean {
            return product.isScheduledSale
                || product.isSubscribedFromOtherStores
                || product.isReadyForDownUpGradeFromOtherStore
                || product.isNotSupportedCountry
        }

        override fun isDiscountHidden(): Boolean {
            return product.isScheduledSale
                || product.isSubscribedFromOtherStores
                || product.isReadyForDownUpGradeFromOtherStore
        }
    }

    data class InteractiveItem(
        override val product: Product.Interactive,
        override val isLoggedIn: Boolean
    ) : ProductState<Product.Interactive>() {

        override fun hasSubscription(): Boolean {
            return product.isSubscribed
                || product.isReadyForDownUpGrade
                || product.isSubscribedFromOtherStores
                || product.isScheduledSale
                || product.isReadyForDownUpGradeFromOtherStore
        }

        override fun isPurchaseDisabled(): Boolean {
            return product.isScheduledSale
                || product.isSubscribedFromOtherStores
                || product.isReadyForDownUpGradeFromOtherStore
                || product.isNotSupportedCountry
        }

        override fun isDiscountHidden(): Boolean {
            return product.isSubscribedFromOtherStores
                || product.isScheduledSale
                || product.isReadyForDownUpGradeFromOtherStore
        }
    }
}
