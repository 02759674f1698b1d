package kr.co.sysavan.pinkfongid.membership.ui;

import android.app.Activity;

import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest;

/**
 * What the product screen's dialogs and login results ask of the view model.
 */
public interface PurchaseCallback<T extends Product> {
    /** Reloads the page after an error or a login. */
    void onRetry();

    /** Reloads the page after an error; count is the attempt number, from 1. */
    void onError(int count);

    /** Opens the login screen for the given request code. */
    void startForResult(Activity activity, int requestCode);

    /** Reloads the page and selects the product with this sku again. */
    void reloadAndSelect(String sku);

    void onProductSelected(Product product);

    void onPurchaseRequested(PurchaseRequest request);
}
