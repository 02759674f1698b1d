/*
 * Hosts the coupon web view in a translucent full-screen dialog. onCreate hands the web view a
 * listener: a close command dismisses the dialog, and a back-button command sets whether the back
 * key closes it. Every dismissal, whatever its cause, ends in onDismiss, which notifies the result
 * listener held in the parameters.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public final class CouponDialog extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Created without a looper argument, so it posts to the looper of the thread that first
     * initializes this class; every dialog shares it.
     */
    private static final Handler handler = new Handler();

    private CouponParams config;

    /**
     * Starts true; once the web view sends false, the back key is swallowed and the dialog stays
     * open.
     */
    private boolean dismissOnBack = true;

    public SSCouponWebView couponWebView;

    public CouponDialog(Context context, CouponParams config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOnDismissListener(this);
        this.config = config;
    }

    private static final void dismissDialog(CouponDialog dialog) {
        dialog.dismiss();
    }

    public final SSCouponWebView getCouponWebView() {
        return this.couponWebView;
    }

    public final void setCouponWebView(SSCouponWebView couponWebView) {
        this.couponWebView = couponWebView;
    }

    public final void setDismissOnBack(boolean dismissOnBack) {
        this.dismissOnBack = dismissOnBack;
    }

    /**
     * Queues dismiss on the shared handler instead of calling it directly, so a close requested
     * from a web view callback or a key event runs later on that looper rather than inside the
     * caller.
     */
    public final void dismissAsync() {
        CouponDialog dialog = this;
        handler.post(() -> {
            dismissDialog(dialog);
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.coupon_layout);
        View view = findViewById(R.id.coupon_webview);
        setCouponWebView((SSCouponWebView) view);
        getCouponWebView().initialize(config, new SSCouponWebView.CommandListener() {
            @Override
            public void onClose() {
                dismissAsync();
            }

            @Override
            public void onBackButtonEnabled(boolean enabled) {
                setDismissOnBack(enabled);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is optional; with none set, dismissal has no further effect.
        RegisterResultListener listener = config.resultListener;
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (dismissOnBack) {
            dismissAsync();
        }
        // Returning true for the back key in both cases keeps it from the default Dialog handling,
        // so only dismissOnBack decides whether the dialog closes.
        return true;
    }
}
