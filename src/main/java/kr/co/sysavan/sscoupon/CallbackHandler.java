package kr.co.sysavan.sscoupon;

/**
 * Answers the page's check_alreadyused question itself when it returns true; false lets the web
 * view load yesUrl or noUrl from the saved coupons.
 */
public interface CallbackHandler {
    boolean onCheckCoupon(SSCouponWebView webView, String couponCode, String itemId, String yesUrl, String noUrl);
}
