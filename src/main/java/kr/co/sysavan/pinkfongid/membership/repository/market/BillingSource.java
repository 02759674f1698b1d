package kr.co.sysavan.pinkfongid.membership.repository.market;

import kotlin.coroutines.Continuation;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest;

/**
 * 마켓 데이타를 제공하는 repository
 */
public interface BillingSource {
    /**
     * 상품 정보 요청
     * @param request 요청 데이타
     * @return 상품 정보
     */
    public Object getSkuDetails(SkuDetailRequest request, Continuation<? super Result<? extends List<? extends SkuDetail>>> continuation)
            throws Throwable;

    /**
     * 상품 구매
     * @return 상품에 대한 영수증 정보
     */
    public Object purchase(PurchaseParams params, Continuation<? super Result<? extends IAPReceipts>> continuation);

    /**
     * 상품 구매 영수증 가져오기
     * @return 영수증 정보
     */
    public Object getReceipts(Continuation<? super Result<? extends IAPReceipts>> continuation);
}
