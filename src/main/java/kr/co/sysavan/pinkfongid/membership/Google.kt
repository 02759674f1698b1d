package kr.co.sysavan.pinkfongid.membership

import android.app.Application
import android.content.Context
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership_google.BillingClientLifecycle
import kr.co.sysavan.pinkfongid.membership_google.GoogleBillingHelper

/**
 * Google Play, the store Market.GOOGLE_PLAY names.
 */
class Google : AppStore {
    override fun marketManagerClass(): Class<out MarketManager> = GoogleMarketManager::class.java
}

/**
 * Google Play billing through the process's BillingClientLifecycle. A restore reads the purchases
 * the store owns now, or the whole purchase history when the params ask for a full restore.
 */
class GoogleMarketManager(context: Context) : MarketManager() {
    private val helper = GoogleBillingHelper(BillingClientLifecycle.getInstance(context.applicationContext as Application))

    override fun querySkuDetails(skuDetailParams: SkuDetailParams) = helper.getSkuDetailsAsync(skuDetailParams as SkuDetailParams.Google)

    override fun purchase(query: MarketPurchaseParams) = helper.purchase(query as MarketPurchaseParams.Google)

    override fun restore(params: RestoreParams) {
        val google = params as RestoreParams.Google
        if (google.isFullRestore) helper.fullQueryPurchaseHistory(google) else helper.cachedQueryPurchaseHistory(google)
    }

    override fun consume(consumeKey: ConsumeParams) {
        helper.consume(consumeKey as ConsumeParams.Google)
    }
}
