package kr.co.sysavan.pinkfongid.membership

/**
 * The installed store's billing, handed to the market remotes as their BillingHandler.
 */
abstract class MarketManager : BillingHandler
