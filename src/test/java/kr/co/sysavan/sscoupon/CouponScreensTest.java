package kr.co.sysavan.sscoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import kr.co.sysavan.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J11: the stand-alone coupon screens, played by navigating their page to the sscoupon:// commands. */
public class CouponScreensTest extends AppTestBase {
    private void play(WebView page, String url) {
        // Calls the client directly, as the WebView would on navigation; the returned flag is
        // ignored, and settle() runs before any check reads the outcome.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        settle();
    }

    /** Two coupons registered through the page land where SSGameCoupon's page saves them; an unknown one is not used. */
    private void registerTwoAndCheckAnUnknownOne(WebView page, String prefix) {
        play(page, "sscoupon://cmd?action=register&status=success&coupon_code=" + prefix + "-1&item_id=gem1&next_url=");
        play(page, "sscoupon://cmd?action=register&status=success&coupon_code=" + prefix + "-2&item_id=gem2&next_url=");
        SharedPreferences saved = activity.getSharedPreferences("sscoupondb", 0);
        // The saved keys drop the hyphen from the code: registering ACT-1 is looked up as
        // sscpn1_ACT1.
        assertTrue(saved.contains("sscpn1_" + prefix + "1") && saved.contains("sscpn1_" + prefix + "2"));
        // CouponManager is also queried with the hyphen-less code, and the second registration
        // must keep its item id gem2.
        assertEquals("gem2", CouponManager.getCoupon(prefix + "2").itemId);
        play(page, "sscoupon://cmd?action=check_alreadyused&coupon_code=NEVER1&yes_next_url=https://c.example/yes&no_next_url=https://c.example/no");
        // NEVER1 was never registered, so the page is sent to no_next_url.
        assertEquals("https://c.example/no", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void couponActivityRegistersCoupons() {
        CookieSyncManager.createInstance(activity); // a device's WebView does this on creation
        Intent start = new Intent(activity, SSCouponActivity.class).putExtra("config", "{\"url\":\"https://coupon.example/\"}");
        SSCouponActivity screen = Robolectric.buildActivity(SSCouponActivity.class, start).setup().get();
        WebView page = screen.getCouponWebView().findViewById(R.id.wv_main);
        // The first page load must carry exactly this app_id query value.
        assertEquals("YOUR_CMS_ID", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("app_id"));
        registerTwoAndCheckAnUnknownOne(page, "ACT");
    }

    @Test
    public void testFormOpensACouponDialogThatRegistersCoupons() {
        CookieSyncManager.createInstance(activity);
        TestSSCouponActivity form = Robolectric.buildActivity(TestSSCouponActivity.class).setup().get();
        // The form's button opens an AlertDialog, and its positive button opens the CouponDialog
        // that is read after settle().
        form.findViewById(R.id.btn_do).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        CouponDialog dialog = (CouponDialog) ShadowDialog.getLatestDialog();
        registerTwoAndCheckAnUnknownOne(dialog.getCouponWebView().findViewById(R.id.wv_main), "FORM");
    }
}
