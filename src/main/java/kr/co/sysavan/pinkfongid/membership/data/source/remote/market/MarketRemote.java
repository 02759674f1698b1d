package kr.co.sysavan.pinkfongid.membership.data.source.remote.market;

import kotlin.coroutines.Continuation;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;

/**
 * These are Kotlin suspend functions as seen from Java. Each takes a Continuation and returns
 * either the value or the coroutine suspension marker.
 */
public interface MarketRemote {
    Object consumeItem(String token, Continuation<? super Result<? extends ConsumeResult>> continuation);

    Object purchase(PurchaseParams purchaseParams, Continuation<? super Result<? extends IAPReceipts>> continuation);

    Object queryReceipts(Continuation<? super Result<? extends IAPReceipts>> continuation);

    Object querySkuDetails(Request request, Continuation<? super Result<? extends List<? extends SkuDetail>>> continuation) throws Throwable;

    Object restorePurchase(PurchaseParams purchaseParams, Continuation<? super Result<? extends IAPReceipts>> continuation);
}
