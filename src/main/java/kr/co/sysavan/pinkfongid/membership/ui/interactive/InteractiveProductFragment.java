/*
 * Shows the interactive products in a horizontal list, together with a header image, notices and
 * links, and drives purchases through a view model it shares with the host activity. onCreate
 * fetches the view model and asks it to refresh, then builds the adapter, whose tap callback goes
 * to handleSelect. onCreateView binds the views, and onViewCreated connects them to the view
 * model's LiveData streams. A tapped product goes to selectBundle. The selected-product stream
 * then builds a PurchaseRequest for the current market, and the request is handed back to the view
 * model only from the NumberQuizDialog callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive;

import kotlin.NotImplementedError;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.R;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.Banner;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.NavigationHeader;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest;
import kr.co.sysavan.pinkfongid.membership.ui.ClickThrottle;
import kr.co.sysavan.pinkfongid.membership.ui.Listener;
import kr.co.sysavan.pinkfongid.membership.ui.ProductAdapter;
import kr.co.sysavan.pinkfongid.membership.ui.ProductState;
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea;
import kr.co.sysavan.quiz.NumberQuizDialog;

/**
 * The interactive twin of PinkfongTvFragment: lists the Interactive products with the header
 * banner, notices and terms links. A purchase starts only from the selected-product observer,
 * after the parents' quiz.
 */
public final class InteractiveProductFragment extends Fragment {
    /**
     * Static holder in the style of a Kotlin companion, so callers can write
     * Companion.newInstance().
     */
    public static final Companion Companion = new Companion();

    /**
     * Hidden-area taps reach the activity's Listener only when checkAccess returns true.
     */
    private final ClickThrottle hiddenAreaTaps = new ClickThrottle();

    private ProductViewModel viewModel;

    private ProductAdapter productListAdapter;

    private ImageView headerView;
    private ImageView backView;
    private RecyclerView productListView;
    private NoticeArea noticeView;
    private TextView tosBtnView;
    private TextView privacyTosView;
    private TextView restoreBtnView;
    private View hiddenAreaView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View layout = inflater.inflate(R.layout.fragment_interactive_product, container, false);

        // These fields point into the current view hierarchy and are reassigned each time
        // onCreateView runs.
        headerView = (ImageView) layout.findViewById(R.id.header);
        backView = (ImageView) layout.findViewById(R.id.back);
        productListView = (RecyclerView) layout.findViewById(R.id.product_list);
        noticeView = (NoticeArea) layout.findViewById(R.id.notices_area);
        tosBtnView = (TextView) layout.findViewById(R.id.tos_btn);
        privacyTosView = (TextView) layout.findViewById(R.id.privacy_tos);
        restoreBtnView = (TextView) layout.findViewById(R.id.restore_btn);
        hiddenAreaView = layout.findViewById(R.id.hidden_area);

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared with the activity, which made it with the interactive resolver.
        viewModel = new ViewModelProvider(requireActivity()).get(ProductViewModel.class);
        // Refreshing here runs once for each fragment instance, not again each time the view is
        // recreated.
        viewModel.refreshPage();

        // The adapter takes a Kotlin Function1, so the Java lambda must return Unit.INSTANCE.
        Function1<ProductState<Product.Interactive>, Unit> onProductSelect = it -> {
            handleSelect(it);
            return Unit.INSTANCE;
        };
        // The adapter is created in onCreate, so it outlives view recreation; onViewCreated
        // attaches it to each new RecyclerView.
        productListAdapter = new ProductAdapter(onProductSelect);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        productListView.setAdapter(productListAdapter);
        // The list scrolls horizontally and is not reversed.
        productListView.setLayoutManager(new LinearLayoutManager(productListView.getContext(), RecyclerView.HORIZONTAL, false));

        // The observers are tied to the view lifecycle, so they stop when the view is destroyed
        // and a recreated view does not add a second set.
        viewModel.getSelectedProduct().observe(getViewLifecycleOwner(), it -> startPurchase(it));
        viewModel.getProductGroups().observe(getViewLifecycleOwner(), it -> productListAdapter.updateItems(it));
        viewModel.getBanner().observe(getViewLifecycleOwner(), it -> showHeaderBanner(it));
        viewModel.getNotices().observe(getViewLifecycleOwner(), it -> noticeView.setNotices(it));

        // Back closes the whole activity instead of popping a fragment.
        backView.setOnClickListener(v -> requireActivity().finish());
        hiddenAreaView.setOnClickListener(v -> onHiddenAreaClicked());
        restoreBtnView.setOnClickListener(v -> viewModel.onRetry());
        // Each link opens the URL held in the string resource when its view is clicked.
        kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt.setUrlOnClick(tosBtnView, R.string.tos_url);
        kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt.setUrlOnClick(privacyTosView, R.string.privacy_tos_url);
        headerView.setOnClickListener(v -> onHeaderClicked());
    }

    /**
     * The request builder depends on the market: Google's builder takes the activity, while
     * Amazon's uses only the product.
     */
    private void startPurchase(Product.Interactive it) {
        PurchaseRequest request;
        switch (Market.Companion.getCurrentMarket()) {
            case GOOGLE_PLAY:
                request = PurchaseRequest.Google.Companion.createPurchaseRequest(requireActivity(), it);
                break;
            case AMAZON:
                request = PurchaseRequest.Amazon.Companion.createFromProduct(it);
                break;
            default:
                // Any market other than Google Play and Amazon throws Kotlin's
                // NotImplementedError, which is an Error rather than an Exception.
                throw new NotImplementedError();
        }

        // A null request shows a toast and returns before the quiz, so no purchase is requested.
        if (request == null) {
            ViewExtensionsKt.showToastRes(requireContext(), R.string.purchase_request_unavailable);
            return;
        }

        // onPurchaseRequested runs only inside the dialog's success callback; the third argument
        // is passed as null.
        new NumberQuizDialog(requireContext(), () -> {
            viewModel.onPurchaseRequested(request);
            return Unit.INSTANCE;
        }, null).show();
    }

    /**
     * Only a NavigationHeader changes the header image, using its medium image URL; any other
     * banner leaves the current image in place.
     */
    private void showHeaderBanner(Banner it) {
        if (it instanceof NavigationHeader) {
            kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt.loadImage(headerView, ((NavigationHeader) it).getImageUrl());
        }
    }

    /**
     * The tapped state is sent to selectBundle together with the whole current group list. If the
     * list has not loaded yet (null) or is empty, a toast is shown and the tap is dropped.
     */
    private void handleSelect(ProductState<Product.Interactive> it) {
        List<ProductState<Product.Interactive>> products = viewModel.getProductGroups().getValue();
        if (products == null || products.isEmpty()) {
            ViewExtensionsKt.showToastRes(requireContext(), R.string.product_list_empty);
        } else {
            viewModel.selectBundle(it, products);
        }
    }

    /**
     * If the host activity does not implement Listener, the tap does nothing.
     */
    private void onHiddenAreaClicked() {
        if (hiddenAreaTaps.checkAccess()) {
            FragmentActivity activity = requireActivity();
            if (activity instanceof Listener) {
                ((Listener) activity).onEvent();
            }
        }
    }

    /**
     * Reads the banner's current value, so a tap before the banner has loaded does nothing.
     */
    private void onHeaderClicked() {
        Banner banner = viewModel.getBanner().getValue();
        if (banner != null) {
            kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt.handleBannerClick(requireActivity(), banner);
        }
    }

    public static final class Companion {
        private Companion() {}

        public final InteractiveProductFragment newInstance() {
            return new InteractiveProductFragment();
        }
    }
}
