package kr.co.sysavan.pinkfongid.membership.usecase;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.ProductPage;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;

/**
 * DataModule picks the implementation from the configured server and the current market. The fetch
 * and refresh calls are suspend-style, so they return the Result or the suspension marker as
 * Object.
 */
public interface ProductUseCase {
    boolean isLoggedIn();

    void reset();

    String getUserId();

    /**
     * @see #purchase(Request, Continuation)
     * @return 상품 및 멤버십 정보 반환
     */
    Object loadProductPage(Continuation<? super Result<? extends ProductPage>> continuation);

    /**
     * @return 상품 정보 반환
     */
    Object purchase(Request request, Continuation<? super Result<? extends ProductPage>> continuation);

    /**
     * @return 상품 및 멤버십 정보 반환
     */
    Object getProducts(Continuation<? super Result<? extends ProductPage>> continuation);

    /**
     * Opens the login screen the request names.
     */
    Object login(Request request, Continuation<? super Unit> continuation);

    /**
     * Pre-live product pages on/off
     */
    void setPreLive(boolean preLive);

    boolean isPreLive();
}
