/*
 * Hosts the PTV product screen. It builds an activity-scoped view model through ViewModelFactory
 * from DataModule's product use case and PtvStatusResolver, and shows the progress view while the
 * loading flag is true. ForwardingHelper, wrapping a PurchaseController, observes each view model
 * stream. SkuPersistingHelper, wrapping a PurchaseLoginHandler, restores its state in onCreate,
 * saves it in onSaveInstanceState and receives activity results.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import kr.co.sysavan.pinkfongid.membership.MembershipResources;
import kr.co.sysavan.pinkfongid.membership.di.DataModule;
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity;
import kr.co.sysavan.pinkfongid.membership.ui.Listener;
import kr.co.sysavan.pinkfongid.membership.ui.ViewModelFactory;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.ForwardingHelper;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.PurchaseController;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.PurchaseLoginHandler;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.SkuPersistingHelper;

/**
 * The PTV twin of the interactive ProductActivity: hosts PinkfongTvFragment with the PTV view
 * model and resolver, and as the Listener swaps in HiddenPtvFragment.
 */
public final class ProductActivity extends BaseProductActivity implements Listener {

    private ProductViewModelImpl viewModel;

    private SkuPersistingHelper activityResultDelegate;

    @Override
    public int getLayoutResId() {
        return MembershipResources.LayoutConstants.productLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this activity, so the factory builds the view model only once, and the same
        // instance survives configuration changes.
        viewModel = new ViewModelProvider(this, new ViewModelFactory(
                DataModule.instance.createProductUseCase(getApplicationContext()), new PtvStatusResolver()))
                .get(ProductViewModelImpl.class);
        View progressBar = findViewById(MembershipResources.ViewIds.progress);
        viewModel.getFlag().observe(this, isLoading -> progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE));

        FragmentManager manager = getSupportFragmentManager();
        // Back from the hidden screen reloads the page.
        manager.addOnBackStackChangedListener(() -> {
            // The listener fires on every back-stack change. After onEvent's replace,
            // "product_fragment" is gone and nothing reloads. Once the hidden screen is popped,
            // the tag finds PinkfongTvFragment again and the page refreshes.
            if (manager.findFragmentByTag("product_fragment") instanceof PinkfongTvFragment) {
                viewModel.refreshPage();
            }
        });
        // On recreation the fragment manager restores the tagged fragment, so the fragment is
        // added only on first creation to avoid a duplicate.
        if (manager.findFragmentByTag("product_fragment") == null) {
            manager.beginTransaction()
                    .add(MembershipResources.ViewIds.fragmentContainer, PinkfongTvFragment.Companion.create(), "product_fragment")
                    .commit();
        }

        ForwardingHelper forwardingHelper = new ForwardingHelper(new PurchaseController(this, viewModel));
        forwardingHelper.observeMessage();
        forwardingHelper.observeMessageRes();
        forwardingHelper.observeResult();
        forwardingHelper.observeEvent();
        forwardingHelper.observeState();
        forwardingHelper.observeProductChoice();
        forwardingHelper.observeLoginPrompt();

        activityResultDelegate = new SkuPersistingHelper(new PurchaseLoginHandler(viewModel));
        // State is restored here before any activity result or save reaches the helper.
        activityResultDelegate.restoreState(this, savedInstanceState);
    }

    @Override
    public void onEvent() {
        // Replacing removes the product fragment, and addToBackStack lets Back bring it back,
        // which triggers the refresh above.
        getSupportFragmentManager().beginTransaction()
                .replace(MembershipResources.ViewIds.fragmentContainer, HiddenPtvFragment.Factory.create(), "hidden_fragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper after the superclass has handled it.
        activityResultDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityResultDelegate.saveState(outState);
    }
}
