/*
 * Exercises SSGameCoupon's register page. open() shows the dialog and grabs its web view.
 * navigate() passes a command URL to the view's client, as the page would, then settles. The tests
 * cover the query built for the first load, a successful registration that stores the coupon in
 * CouponManager and reports its item to the game, and a failed one that stores nothing and leaves
 * the dialog open until the close command.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import kr.co.sysavan.sscoupon.CouponDialog;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.sspatcher.DeviceIdProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J11: the coupon page, played by navigating its web view to the sscoupon:// commands. */
public class SSGameCouponTest extends AppTestBase {
    /**
     * Both fields are set by open(), which every test calls first.
     */
    private CouponDialog dialog;
    private WebView page;

    private void open() {
        CookieSyncManager.createInstance(activity); // a device's WebView does this on creation
        SSGameCoupon.INSTANCE.showRegisterPage("https://coupon.example/", "event", "spring", "level");
        settle();
        dialog = (CouponDialog) ShadowDialog.getLatestDialog();
        // The web view lives inside the dialog's coupon view, so it is found there by its id from
        // the sscoupon resources.
        page = dialog.getCouponWebView().findViewById(kr.co.sysavan.sscoupon.R.id.wv_main);
    }

    private void navigate(String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        settle();
    }

    @Test
    public void pageLoadsTheUrlWithTheBuiltQuery() {
        open();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("coupon.service.example", url.getHost());
        assertEquals("/webview/v1/", url.getPath());
        assertEquals("examplepartner", url.getQueryParameter("partner"));
        // The second and third arguments become a one-entry JSON object in the condition
        // parameter.
        assertEquals("{\"event\":\"spring\"}", url.getQueryParameter("condition"));
        // The device_id parameter must equal what DeviceIdProvider returns for this activity.
        assertEquals(DeviceIdProvider.getDeviceId(activity), url.getQueryParameter("device_id"));
        assertEquals("android", url.getQueryParameter("os"));
        assertEquals(null, url.getQueryParameter("overview"));
    }

    @Test
    public void successfulRegisterSavesTheCouponAndReportsItsItem() {
        open();
        // The coupon code in the URL is percent-encoded and contains both a dash and a space.
        navigate("sscoupon://cmd?action=register&status=success&coupon_code=ab-12%20cd&item_id=gem100&next_url=");
        assertEquals("[game] SSGameCoupon.onSSGameCouponRegister(true, gem100)", awaitGame("SSGameCoupon.onSSGameCouponRegister", 1).get(0));
        // Lookups ignore case, dashes and spaces: the code sent as "ab-12 cd" is found as AB12CD
        // and as ab12cd.
        assertTrue(CouponManager.hasCoupon("AB12CD"));
        assertEquals("gem100", CouponManager.getCoupon("ab12cd").itemId);
        // The already-used check with AB-12CD matches the saved coupon, so the view loads the
        // yes_next_url.
        navigate("sscoupon://cmd?action=check_alreadyused&coupon_code=AB-12CD&yes_next_url=https://c.example/yes&no_next_url=https://c.example/no");
        assertEquals("https://c.example/yes", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void failedRegisterReportsFailureAndCloseCloses() {
        open();
        navigate("sscoupon://cmd?action=register&status=used&coupon_code=zz99&item_id=gem5&next_url=");
        // A used status is reported as false with no item id.
        assertEquals("[game] SSGameCoupon.onSSGameCouponRegister(false, )", awaitGame("SSGameCoupon.onSSGameCouponRegister", 1).get(0));
        assertFalse(CouponManager.hasCoupon("zz99"));
        // After the failure the dialog stays open until the page sends the close command.
        assertTrue(dialog.isShowing());
        navigate("sscoupon://cmd?action=close");
        assertFalse(dialog.isShowing());
    }
}
