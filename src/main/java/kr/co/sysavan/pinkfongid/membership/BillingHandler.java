/*
 * Declares the billing operations a market implementation supplies: SKU detail lookup, which may
 * throw any Throwable, and purchase, restore and consume, each driven by its own parameter object.
 */
package kr.co.sysavan.pinkfongid.membership;

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams;
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams;
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams;

public interface BillingHandler {
    void querySkuDetails(SkuDetailParams skuDetailParams) throws Throwable;

    void purchase(MarketPurchaseParams query);

    void restore(RestoreParams params);

    void consume(ConsumeParams consumeKey);
}
