package kr.co.sysavan.pinkfongid.membership.data.source.local.product;

import kr.co.sysavan.pinkfongid.membership.data.ProductPage;

/**
 * The last product page loaded and the pre-live switch.
 */
public interface ProductCache {
    ProductPage getProductPage();

    void setProductPage(ProductPage productPage);

    boolean isPreLiveMode();

    void setPreLiveMode(boolean preLiveMode);

    void clear();
}
