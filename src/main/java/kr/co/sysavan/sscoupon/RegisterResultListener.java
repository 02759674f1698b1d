package kr.co.sysavan.sscoupon;

/**
 * Hears how a coupon dialog ends. The result methods return true when they handled the page's
 * next step themselves; false lets the web view load next_url.
 */
public interface RegisterResultListener {
    void onClose();

    boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon coupon, String nextUrl);

    boolean onRegisterResultFailed(SSCouponWebView webView, String status, String nextUrl);
}
