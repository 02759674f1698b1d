/*
 * Routes login activity results back to a purchase view model and keeps the SKU of a product that
 * is waiting on login. startObserving subscribes to the view model's product stream; for each
 * product, it stores the SKU and opens the login-and-purchase screen. onActivityResult then
 * dispatches on the request code. On success, a plain login retries, while a login-and-purchase
 * reselects the stored SKU or retries. A cancel does nothing, and any other failure shows the
 * SDK's error text.
 */
package kr.co.sysavan.pinkfongid.membership.ui.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import kr.co.sysavan.pinkfongid.SdkResult;
import kr.co.sysavan.pinkfongid.membership.common.RequestCode;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.InApp;
import kr.co.sysavan.pinkfongid.membership.ui.BaseViewModel;

public final class PurchaseLoginHandler implements LoginFlowHelper {
    private final BaseViewModel<?> viewModel;
    @Nullable
    private String sku;

    public PurchaseLoginHandler(@NonNull BaseViewModel<?> viewModel) {
        Objects.requireNonNull(viewModel, "viewModel");
        this.viewModel = viewModel;
    }

    /**
     * Handles the Login request code, which PurchaseController's login prompt uses to start login.
     */
    private final void handleLoginResult(Activity activity, int resultCode, Intent data) {
        SdkResult result = SdkResult.fromActivityResult(resultCode, data);
        if (result.success) {
            viewModel.onRetry();
        } else if (!result.success) {
            if (result.isCanceled()) return;

            String errorDescription = result.getErrorDescription((Context) activity);
            ViewExtensionsKt.showToast((Context) activity, errorDescription);
        }
    }

    private final void handleLoginAndPurchaseResult(Activity activity, int resultCode, Intent data) {
        SdkResult result = SdkResult.fromActivityResult(resultCode, data);
        if (result.success) {
            // A SKU kept from before the login is handed on; otherwise the view model retries
            String sku = getSku();
            if (sku != null) {
                viewModel.reloadAndSelect(sku);
                // Cleared after use, so a later result that arrives without a new product retries
                // instead of selecting the same SKU again.
                setSku((String)null);
            } else {
                viewModel.onRetry();
            }
        } else if (!result.success) {
            if (result.isCanceled()) return;

            String errorDescription = result.getErrorDescription((Context)activity);
            ViewExtensionsKt.showToast((Context)activity, errorDescription);
        }
    }

    @Override
    @Nullable
    public String getSku() {
        return sku;
    }

    @Override
    public void setSku(@Nullable String sku) {
        this.sku = sku;
    }

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        Objects.requireNonNull(activity, "activity");
        // Results with any other request code are ignored, so the activity can forward all of its
        // results here.
        if (requestCode == RequestCode.Login.getCode()) {
            handleLoginResult(activity, resultCode, data);
        } else if (requestCode == RequestCode.LoginAndPurchase.getCode()) {
            handleLoginAndPurchaseResult(activity, resultCode, data);
        }
    }

    @Override
    public void startObserving(@NonNull FragmentActivity activity) {
        Objects.requireNonNull(activity, "activity");
        // Every emitted product overwrites the pending SKU before the login-and-purchase screen
        // opens. The SKU is null when the product has no InApp, and the result handler then
        // retries instead of selecting the SKU again.
        viewModel.getProduct().observe(activity, (product) -> {
            InApp app = product.getInApp();
            setSku(app == null ? null : app.getSku());

            viewModel.startForResult((Activity)activity, RequestCode.LoginAndPurchase.getCode());
        });
    }
}
