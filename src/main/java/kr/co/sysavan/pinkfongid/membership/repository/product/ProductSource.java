package kr.co.sysavan.pinkfongid.membership.repository.product;

import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.ProductPage;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest;

/**
 * loadProducts is suspend-style and returns a Result or the suspension marker. force is decided
 * per call, separately from the refreshing flag.
 */
public interface ProductSource {
    /**
     * 상품 정보를 제공한다.
     *
     * @param request 요청 데이타
     * @return 상품 페이지
     */
    public Object loadProducts(ProductRequest request, boolean force, Continuation<? super Result<? extends ProductPage>> continuation);

    /**
     * @return true when pre-live pages are asked for
     */
    public boolean isPreLive();

    /**
     * @param preLive whether to ask for pre-live pages
     */
    public void setPreLive(boolean preLive);

    public void invalidate();
}
