/*
 * Wraps a LoginFlowHelper so that its pending SKU survives activity recreation, and delegates
 * every other call unchanged. saveState writes the SKU into the bundle. restoreState reads it back
 * and then starts the wrapped helper's observing, so an activity calls either restoreState or
 * startObserving, not both; calling both registers the product observer twice.
 */
package kr.co.sysavan.pinkfongid.membership.ui.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;


public final class SkuPersistingHelper implements LoginFlowHelper {
    private final LoginFlowHelper helper;

    public SkuPersistingHelper(@NonNull LoginFlowHelper helper) {
        Objects.requireNonNull(helper, "helper");
        this.helper = helper;
    }

    @Override
    @Nullable
    public String getSku() {
        return helper.getSku();
    }

    @Override
    public void setSku(@Nullable String sku) {
        helper.setSku(sku);
    }

    @Override
    public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        Objects.requireNonNull(activity, "activity");
        helper.onActivityResult(activity, requestCode, resultCode, data);
    }

    public final void saveState(@NonNull Bundle outState) {
        Objects.requireNonNull(outState, "outState");
        // A null SKU is saved as null. restoreState then gets null from a null bundle or a missing
        // key, for example on a first launch.
        outState.putString("skuForLoginAfterPurchase", getSku());
    }

    public final void restoreState(@NonNull AppCompatActivity activity, @Nullable Bundle savedState) {
        Objects.requireNonNull(activity, "activity");
        setSku(savedState == null ? null : savedState.getString("skuForLoginAfterPurchase"));
        // The SKU is set before observing starts, so the restored value is in place before any
        // product can overwrite it.
        helper.startObserving((FragmentActivity)activity);
    }

    @Override
    public void startObserving(@NonNull FragmentActivity activity) {
        Objects.requireNonNull(activity, "activity");
        helper.startObserving(activity);
    }
}
