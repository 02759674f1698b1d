package kr.co.sysavan.pinkfongid.membership.ui

/**
 * A row of the product list.
 */
abstract class ListItem
