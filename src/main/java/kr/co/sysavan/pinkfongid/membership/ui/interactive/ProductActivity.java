/*
 * Hosts the interactive product screen. onCreate builds a ProductViewModel through a
 * ViewModelFactory given a ProductUseCase and an InteractiveStatusResolver. It then ties the
 * progress bar to the view model's loading flag, shows the product fragment, and routes view-model
 * observation through ForwardingHelper into a PurchaseController. onEvent swaps in a hidden
 * fragment on the back stack, and each back-stack change asks the view model to refresh when the
 * product fragment can be found. A SkuPersistingHelper, created last in onCreate, restores and
 * saves instance state and receives activity results, so those callbacks depend on onCreate having
 * run.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import kr.co.sysavan.pinkfongid.membership.MembershipResources;
import kr.co.sysavan.pinkfongid.membership.di.DataModule;
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity;
import kr.co.sysavan.pinkfongid.membership.ui.Listener;
import kr.co.sysavan.pinkfongid.membership.ui.Processor;
import kr.co.sysavan.pinkfongid.membership.ui.ViewModelFactory;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.ForwardingHelper;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.LoginFlowHelper;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.PurchaseController;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.PurchaseLoginHandler;
import kr.co.sysavan.pinkfongid.membership.ui.purchase.SkuPersistingHelper;
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase;

public final class ProductActivity extends BaseProductActivity implements Listener {

    private ProductViewModel viewModel;

    private final Fragment productFragment =
            InteractiveProductFragment.Companion.newInstance();

    /**
     * Lazy keeps one value per activity instance, so repeated onEvent calls put the same fragment
     * object into the container.
     */
    private final Lazy<HiddenInteractiveFragment> hiddenFragment =
            LazyKt.lazy(ProductActivityFragmentFactory.INSTANCE);

    // Hidden fragment, created on first use
    private Fragment getHiddenFragment() {
        return hiddenFragment.getValue();
    }

    private ProgressBar progressBar;

    private SkuPersistingHelper activityResultDelegate;

    private final int layoutId = MembershipResources.LayoutConstants.productLayout;

    /**
     * Must run first in onCreate, because every later step reads viewModel. A ViewModelProvider
     * scoped to this activity hands back the existing ProductViewModel after a configuration
     * change, so the factory builds one only the first time.
     */
    private void initViewModel() {
        final Context applicationContext = getApplicationContext();
        final ProductUseCase productUseCase =
                DataModule.instance.createProductUseCase(applicationContext);
        final Processor statusResolver = new InteractiveStatusResolver();

        final ViewModelProvider.Factory viewModelFactory =
                new ViewModelFactory(productUseCase, statusResolver);

        viewModel = new ViewModelProvider(this, viewModelFactory)
                .get(ProductViewModel.class);
    }

    private void bindProgressBar() {
        progressBar = findViewById(MembershipResources.ViewIds.progress);
    }

    /**
     * A null flag matches neither branch and throws NoWhenBranchMatchedException. The bar must
     * already be bound, which is why bindProgressBar runs before observeViewModel in onCreate.
     */
    private static final void updateProgressVisibility(ProductActivity activity, Boolean isLoading) {
        final ProgressBar bar = activity.progressBar;

        final int visibility;
        if (Boolean.TRUE.equals(isLoading)) {
            visibility = View.VISIBLE;
        } else if (Boolean.FALSE.equals(isLoading)) {
            visibility = View.GONE;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        bar.setVisibility(visibility);
    }

    private void observeViewModel() {
        viewModel.getFlag().observe(this, isLoading -> updateProgressVisibility(this, isLoading));
    }

    private static final void refreshProductFragment(FragmentManager manager, ProductActivity activity) {
        // Looks up the tag that showProductFragment adds the fragment under. If the tag is missing
        // or holds another fragment type, the change is ignored.
        Fragment fragment = manager.findFragmentByTag("product_fragment");
        if (fragment != null && fragment instanceof InteractiveProductFragment) {
            final ProductViewModel model = activity.viewModel;
            model.refreshPage();
        }

    }

    private void showProductFragment() {
        final FragmentManager manager = getSupportFragmentManager();
        // Refresh the page whenever the back stack changes while the product fragment is shown
        manager.addOnBackStackChangedListener(() -> refreshProductFragment(manager, this));
        // The tag here must match the one refreshProductFragment looks up. A recreated activity
        // already has the fragment back from its saved state.
        if (manager.findFragmentByTag("product_fragment") == null) {
            manager.beginTransaction()
                    .add(MembershipResources.ViewIds.fragmentContainer, productFragment, "product_fragment")
                    .commit();
        }
    }

    /**
     * Puts the hidden fragment into the fragment container and adds it to the back stack.
     */
    @Override
    public void onEvent() {
        // The back-stack entry lets a back press bring the product fragment back. Both this commit
        // and that pop change the back stack, which fires the listener registered in
        // showProductFragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(MembershipResources.ViewIds.fragmentContainer, getHiddenFragment(), "hidden_fragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public int getLayoutResId() {
        return layoutId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // activityResultDelegate is assigned only at the end of onCreate; onSaveInstanceState
        // relies on the same assignment.
        activityResultDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViewModel();
        bindProgressBar();
        observeViewModel();
        showProductFragment();

        final PurchaseController observer =
                new PurchaseController(this, viewModel);

        // The controller is wrapped once per activity instance, and each observe call below is
        // made on that one helper.
        final ForwardingHelper forwardingHelper =
                new ForwardingHelper(observer);

        forwardingHelper.observeMessage();
        forwardingHelper.observeMessageRes();
        forwardingHelper.observeResult();
        forwardingHelper.observeEvent();
        forwardingHelper.observeState();
        forwardingHelper.observeProductChoice();
        forwardingHelper.observeLoginPrompt();

        final LoginFlowHelper loginHandler =
                new PurchaseLoginHandler(viewModel);

        final SkuPersistingHelper persistingHelper =
                new SkuPersistingHelper(loginHandler);

        // savedInstanceState is null on a first launch and holds the helper's saved data after
        // recreation; afterwards the helper serves as the delegate for results and state saving.
        persistingHelper.restoreState(this, savedInstanceState);
        activityResultDelegate = persistingHelper;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        activityResultDelegate.saveState(outState);
    }
}
