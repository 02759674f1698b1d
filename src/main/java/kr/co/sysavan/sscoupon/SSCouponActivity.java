/*
 * Opens the coupon web view as a full activity, reading its parameters from the JSON string in the
 * "config" extra. A missing or malformed extra is logged, and the web view still starts with
 * default parameters.
 */
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

public final class SSCouponActivity extends Activity {

    public SSCouponWebView couponWebView;

    public final SSCouponWebView getCouponWebView() {
        return this.couponWebView;
    }

    public final void setCouponWebView(SSCouponWebView couponWebView) {
        this.couponWebView = couponWebView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_layout);
        CouponParams couponParams = new CouponParams();
        try {
            String configJson = getIntent().getStringExtra("config");
            if (configJson == null) {
                // An empty string is not valid JSON, so a missing extra ends in the catch below
                // with couponParams left at its defaults.
                configJson = "";
            }
            couponParams.putJsonValues(new JSONObject(configJson));
        } catch (Exception e) {
            Log.e("sscoupon", "", e);
        }
        View view = findViewById(R.id.coupon_webview);
        setCouponWebView((SSCouponWebView) view);
        getCouponWebView().initialize(couponParams, new SSCouponWebView.CommandListener() {
            @Override
            public void onClose() {
                // Finishing the activity is the only close path here; the back-button command is
                // ignored, so back keeps the default Activity behaviour.
                SSCouponActivity.this.finish();
            }

            @Override
            public void onBackButtonEnabled(boolean enabled) {
            }
        });
    }
}
