package kr.co.sysavan.pinkfongid.membership.ui.purchase;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Login before purchase: keeps the sku waiting on the login and handles the login screens'
 * results.
 */
public interface LoginFlowHelper {
    String getSku();

    void setSku(String sku);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void startObserving(FragmentActivity activity);
}
