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
     * @return fetch 중이면 true
     */
    public boolean isRefreshing();

    /**
     * @param bool request 상태
     */
    public void setRefreshing(boolean bool);

    public void invalidate();
}
