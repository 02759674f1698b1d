/*
 * Shows a horizontally scrolling product list, a header banner, notices and a row of link views,
 * all fed by an activity-scoped product view model. onCreate gets the view model, calls
 * refreshPage and builds the adapter; onCreateView binds the views; onViewCreated attaches the
 * list, registers observers and sets listeners. Tapping an item goes through handleSelect, which
 * hands the view model the currently loaded product groups. The view model's selectedProduct
 * LiveData then drives startPurchase. startPurchase builds a request for the current market and
 * passes it back to the view model from the NumberQuizDialog callback.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.R;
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
import kr.co.sysavan.pinkfongid.membership.ui.view.ViewExtensionsKt;
import kr.co.sysavan.quiz.NumberQuizDialog;

public final class PinkfongTvFragment extends Fragment {
    public static final Companion Companion = new Companion();

    /**
     * Kept as a field so its state carries over between taps on the hidden area; each tap is
     * passed on only when checkAccess returns true.
     */
    private final ClickThrottle hiddenAreaTaps = new ClickThrottle();

    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()), so other fragments of
     * the same activity get the same instance and share its LiveData.
     */
    private ProductViewModelImpl viewModel;

    /**
     * Created in onCreate rather than with the view, so the same adapter and its items are
     * reattached if the view is destroyed and recreated.
     */
    private ProductAdapter productListAdapter;

    private RequestManager glideRequests;

    private ImageView headerView;
    private ImageView backView;
    private RecyclerView productListView;
    private NoticeArea noticeView;
    private TextView tosBtnView;
    private TextView restoreBtnView;
    private View hiddenAreaView;

    private TextView pinkfongServiceTosView;
    private TextView pinkfongtvTosView;
    private TextView privacyTosView;
    private ImageView pinkfongStoreImgView;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the fragment manager
        // adds it to the container.
        View layout =
                inflater.inflate(R.layout.fragment_pinkfong_tv, container, false);

        headerView = (ImageView) layout.findViewById(R.id.header);
        backView = (ImageView) layout.findViewById(R.id.back);
        productListView = (RecyclerView) layout.findViewById(R.id.product_list);
        noticeView = (NoticeArea) layout.findViewById(R.id.notices_area);
        tosBtnView = (TextView) layout.findViewById(R.id.tos_btn);
        restoreBtnView = (TextView) layout.findViewById(R.id.restore_btn);
        hiddenAreaView = layout.findViewById(R.id.hidden_area);
        pinkfongServiceTosView = (TextView) layout.findViewById(R.id.pinkfong_service_tos);
        pinkfongtvTosView = (TextView) layout.findViewById(R.id.pinkfongtv_tos);
        privacyTosView = (TextView) layout.findViewById(R.id.privacy_tos);
        pinkfongStoreImgView = (ImageView) layout.findViewById(R.id.pinkfong_store_img);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observers use getViewLifecycleOwner, so registering them here means each recreated view
        // gets one fresh set and old sets are removed with the old view.
        setupProductList();
        observeViewModel();
        setListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        glideRequests = Glide.with(this);

        viewModel = new ViewModelProvider(requireActivity()).get(ProductViewModelImpl.class);
        // Runs on every fragment creation, including recreation, so the page data is requested
        // again each time.
        viewModel.refreshPage();

        // The adapter takes a Kotlin Function1, so the Java lambda must return Unit.INSTANCE after
        // forwarding the tapped item to handleSelect.
        Function1<ProductState<Product.Ptv>, Unit> onProductSelect = it -> {
            handleSelect(it);
            return Unit.INSTANCE;
        };
        productListAdapter = new ProductAdapter(onProductSelect);
    }

    private void setupProductList() {
        productListView.setAdapter(productListAdapter);
        // Horizontal orientation with reverseLayout false, so the first item is at the start edge.
        productListView.setLayoutManager(new LinearLayoutManager(
                productListView.getContext(),
                RecyclerView.HORIZONTAL,
                false
        ));
    }

    private void observeViewModel() {
        // Each value emitted for the selected product starts the market-specific purchase flow in
        // startPurchase.
        viewModel.getSelectedProduct().observe(getViewLifecycleOwner(), it -> startPurchase(it));

        viewModel.getProductGroups().observe(getViewLifecycleOwner(), it -> updateProducts(it));

        viewModel.getBanner().observe(getViewLifecycleOwner(), it -> showHeaderBanner(it));

        viewModel.getNotices().observe(getViewLifecycleOwner(), it -> showNotices(it));
    }

    private void setListeners() {
        backView.setOnClickListener(v -> onBackClicked());
        hiddenAreaView.setOnClickListener(v -> onHiddenAreaClicked());
        restoreBtnView.setOnClickListener(v -> onRestoreClicked());

        // Each link view gets a string resource id for its URL; the click handling itself lives in
        // setUrlOnClick.
        ViewExtensionsKt.setUrlOnClick(tosBtnView, R.string.tos_url);
        ViewExtensionsKt.setUrlOnClick(pinkfongServiceTosView, R.string.pinkfong_service_tos_url);
        ViewExtensionsKt.setUrlOnClick(pinkfongtvTosView, R.string.pinkfongtv_tos_url);
        ViewExtensionsKt.setUrlOnClick(privacyTosView, R.string.privacy_tos_url);
        ViewExtensionsKt.setUrlOnClick(pinkfongStoreImgView, R.string.pinkfong_store_url);

        headerView.setOnClickListener(v -> onHeaderClicked());
    }

    private void startPurchase(Product.Ptv it) {
        PurchaseRequest request;
        // The market comes from global state, not from the product; any market other than the two
        // handled cases throws NotImplementedError, which is a Kotlin Error and is not caught
        // here.
        switch (Market.Companion.getCurrentMarket()) {
            case GOOGLE_PLAY:
                request = PurchaseRequest.Google.Companion.createPurchaseRequest(
                        requireActivity(),
                        it
                );
                break;
            case AMAZON:
                request = PurchaseRequest.Amazon.Companion.createFromProduct(
                        it
                );
                break;
            default:
                throw new NotImplementedError();
        }

        // Either factory may return null; the user then sees a toast and no dialog is shown.
        if (request == null) {
            kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt.showToastRes(requireContext(), R.string.purchase_request_unavailable);
            return;
        }

        // The purchase only starts once the dialog is confirmed.
        new NumberQuizDialog(requireContext(), () -> {
            viewModel.onPurchaseRequested(request);
            return Unit.INSTANCE;
        }, null).show();
    }

    private void updateProducts(List<ProductState<Product.Ptv>> it) {
        productListAdapter.updateItems(it);
    }

    /**
     * Raw List because NoticeArea.setNotices is called with whatever the notices LiveData holds.
     */
    private void showNotices(List it) {
        noticeView.setNotices(it);
    }

    private void showHeaderBanner(Banner it) {
        // Banners that are not a NavigationHeader leave the header image unchanged.
        if (it instanceof NavigationHeader) {
            ViewExtensionsKt.loadImage(headerView, ((NavigationHeader) it).getImageUrl());
        }
    }

    private void handleSelect(ProductState<Product.Ptv> it) {
        // Reads the current LiveData value once instead of observing it; it is null until the
        // first product groups arrive.
        List<ProductState<Product.Ptv>> products =
                viewModel.getProductGroups().getValue();

        // A null or empty list shows a toast, so handleBundleClick is only ever called with at
        // least one product.
        if (products == null || products.isEmpty()) {
            kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt.showToastRes(requireContext(), R.string.product_list_empty);
        } else {
            viewModel.handleBundleClick(it, products);
        }
    }

    private void onBackClicked() {
        // Closes the whole host activity rather than popping this fragment off a back stack.
        requireActivity().finish();
    }

    private void onHiddenAreaClicked() {
        if (hiddenAreaTaps.checkAccess()) {
            FragmentActivity activity = requireActivity();
            // The event is forwarded only when the host activity implements Listener; otherwise a
            // permitted tap does nothing.
            if (activity instanceof Listener) {
                ((Listener) activity).onEvent();
            }
        }
    }

    private void onRestoreClicked() {
        viewModel.onRetry();
    }

    private void onHeaderClicked() {
        // Uses the latest banner value at click time; before any banner has loaded the value is
        // null and the click is ignored.
        Banner banner = viewModel.getBanner().getValue();
        if (banner == null) {
            return;
        }
        ViewExtensionsKt.handleBannerClick(requireActivity(), banner);
    }

    /**
     * Factory holder used as PinkfongTvFragment.Companion.create(); it passes no arguments, so the
     * fragment needs no Bundle.
     */
    public static final class Companion {
        private Companion() {}

        public final PinkfongTvFragment create() {
            return new PinkfongTvFragment();
        }
    }
}
