/*
 * Lets Kotlin callers filter owned items as an extension, handing the list to
 * OwnedItemKt.filterActive.
 */
package kr.co.sysavan.pinkfongid.membership.data

fun List<OwnedItem>.filterActive(): List<OwnedItem> = OwnedItemKt.filterActive(this)
