/*
 * Each check scans the list for any product whose flag is set. Interactive lists and Ptv lists
 * have separate checks over the same kinds of flags.
 */
package kr.co.sysavan.pinkfongid.membership.data

// Predicates over a page's product list; a null list has none of them.

fun hasSubscribedTotalSubs(products: List<Product.Interactive>?) = products.orEmpty().any { it.isSubscribedTotalSubs }

/**
 * The bound and unbound flags are read separately, so a list whose products differ can make both
 * the current-pid check and the other-pid check true.
 */
fun hasTotalSubsSubscribedByCurrentPid(products: List<Product.Interactive>?) = products.orEmpty().any { it.isSubscribedBoundTotalSubs }

fun hasTotalSubsSubscribedByOtherPid(products: List<Product.Interactive>?) = products.orEmpty().any { it.isSubscribedUnboundTotalSubs }

fun hasNcItemPurchasedByOtherPid(products: List<Product.Interactive>?) = products.orEmpty().any { it.isUnboundSubscribedNcItem }

/**
 * A product counts as owned when it carries any owned item, whatever that item's state.
 */
fun hasOwnedItems(products: List<Product.Interactive>?) = products.orEmpty().any { it.ownedItem != null }

fun containsSubscribedTotalSubs(products: List<Product.Ptv>?) = products.orEmpty().any { it.isSubscribedTotalSubs }

fun containsSubscribedPtvSubs(products: List<Product.Ptv>?) = products.orEmpty().any { it.isSubscribedPtvSubs }

fun containsTotalSubsByCurrentPid(products: List<Product.Ptv>?) = products.orEmpty().any { it.isSubscribedBoundTotalSubs }

fun containsTotalSubsByOtherPid(products: List<Product.Ptv>?) = products.orEmpty().any { it.isSubscribedUnboundTotalSubs }

fun containsPtvSubsByCurrentPid(products: List<Product.Ptv>?) = products.orEmpty().any { it.isBoundSubscribedPtvSubs }

fun containsPtvSubsByOtherPid(products: List<Product.Ptv>?) = products.orEmpty().any { it.isUnboundSubscribedPtvSubs }

/**
 * Unlike the others, this takes any product list and is true for null and for empty, so
 * isNoProduct(emptyList()) is true while hasOwnedItems(emptyList()) is false.
 */
fun isNoProduct(products: List<Product>?) = products.isNullOrEmpty()
