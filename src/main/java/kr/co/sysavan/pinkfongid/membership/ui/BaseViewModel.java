/*
 * Holds the UI state of a product purchase screen for a product type T as LiveData streams, and
 * forwards pre-live and user id queries to the ProductUseCase it is built with. Each stream is a
 * private mutable holder paired with a public read-only LiveData field that refers to the same
 * object. Subclasses write through the protected getter, and observers of the public getter
 * receive those values. Banner, product groups and notices use MutableLiveData; every other stream
 * is a SingleLiveEvent. None of the PurchaseCallback methods is implemented in this class itself.
 */
package kr.co.sysavan.pinkfongid.membership.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Objects;

import kotlin.Pair;
import kr.co.sysavan.pinkfongid.membership.common.SingleLiveEvent;
import kr.co.sysavan.pinkfongid.membership.data.Banner;
import kr.co.sysavan.pinkfongid.membership.data.Notice;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.State;
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase;

/**
 * T fixes the type carried by the selected-product, product, product-choice and login-prompt
 * streams, so a subclass for one product kind cannot post another kind there.
 */
public abstract class BaseViewModel<T extends Product> extends ViewModel implements PurchaseCallback<T> {
    /**
     * The only source of the pre-live flag and the user id; no copy of either is kept here.
     */
    private final ProductUseCase useCase;

    public BaseViewModel(@NonNull ProductUseCase useCase) {
        // Throws NullPointerException with the message useCase, so a view model never exists
        // without a use case.
        Objects.requireNonNull(useCase, "useCase");
        this.useCase = useCase;
    }

    /**
     * Subclasses set or post the banner through this writer; observers of getBanner see the result
     * because both getters return the same object.
     */
    @NonNull
    protected final MutableLiveData<Banner> getMutableBanner() { return mutableBanner; }

    @NonNull
    private final MutableLiveData<Banner> mutableBanner = new MutableLiveData<>();

    @NonNull
    public final LiveData<Banner> getBanner() { return banner; }

    /**
     * An alias of mutableBanner, not a copy. Java rejects a field initializer that reads a field
     * declared below it, so each alias field has to stay below its mutable field.
     */
    @NonNull
    private final LiveData<Banner> banner = mutableBanner;

    @NonNull
    protected final MutableLiveData<List<ProductState<T>>> getMutableProductGroups() { return mutableProductGroups; }

    @NonNull
    private final MutableLiveData<List<ProductState<T>>> mutableProductGroups = new MutableLiveData<>();

    @NonNull
    public final LiveData<List<ProductState<T>>> getProductGroups() { return productGroups; }

    @NonNull
    private final LiveData<List<ProductState<T>>> productGroups = mutableProductGroups;

    @NonNull
    protected final MutableLiveData<List<Notice>> getMutableNotices() { return mutableNotices; }

    @NonNull
    private final MutableLiveData<List<Notice>> mutableNotices = new MutableLiveData<>();

    @NonNull
    public final LiveData<List<Notice>> getNotices() { return notices; }

    @NonNull
    private final LiveData<List<Notice>> notices = mutableNotices;

    /**
     * From here down, each stream is a SingleLiveEvent rather than a plain MutableLiveData: flag,
     * message, message resource, selected product, product, result, event, state, product choice
     * and login prompt.
     */
    @NonNull
    protected final SingleLiveEvent<Boolean> getMutableFlag() { return mutableFlag; }

    @NonNull
    private final SingleLiveEvent<Boolean> mutableFlag = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<Boolean> getFlag() { return flag; }

    @NonNull
    private final LiveData<Boolean> flag = mutableFlag;

    @NonNull
    protected final SingleLiveEvent<String> getMutableMessage() { return mutableMessage; }

    @NonNull
    private final SingleLiveEvent<String> mutableMessage = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<String> getMessage() { return message; }

    @NonNull
    private final LiveData<String> message = mutableMessage;

    @NonNull
    protected final SingleLiveEvent<Integer> getMutableMessageRes() { return mutableMessageRes; }

    @NonNull
    private final SingleLiveEvent<Integer> mutableMessageRes = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<Integer> getMessageRes() { return messageRes; }

    @NonNull
    private final LiveData<Integer> messageRes = mutableMessageRes;

    @NonNull
    protected final SingleLiveEvent<T> getMutableSelectedProduct() { return mutableSelectedProduct; }

    @NonNull
    private final SingleLiveEvent<T> mutableSelectedProduct = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<T> getSelectedProduct() { return selectedProduct; }

    @NonNull
    private final LiveData<T> selectedProduct = mutableSelectedProduct;

    /**
     * PurchaseLoginHandler observes this stream to store the product's SKU and open the
     * login-and-purchase screen.
     */
    @NonNull
    protected final SingleLiveEvent<T> getMutableProduct() { return mutableProduct; }

    @NonNull
    private final SingleLiveEvent<T> mutableProduct = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<T> getProduct() { return product; }

    @NonNull
    private final LiveData<T> product = mutableProduct;

    /**
     * Pairs a State with an Integer; PurchaseController reads the Integer as a retry count and
     * passes it back unchanged to onError when the user picks Retry.
     */
    @NonNull
    protected final SingleLiveEvent<Pair<State, Integer>> getMutableResult() { return mutableResult; }

    @NonNull
    private final SingleLiveEvent<Pair<State, Integer>> mutableResult = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<Pair<State, Integer>> getResult() { return result; }

    @NonNull
    private final LiveData<Pair<State, Integer>> result = mutableResult;

    /**
     * The payload is Object and PurchaseController never reads it; any emission shows the
     * RetryOver dialog.
     */
    @NonNull
    protected final SingleLiveEvent<Object> getMutableEvent() { return mutableEvent; }

    @NonNull
    private final SingleLiveEvent<Object> mutableEvent = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<Object> getEvent() { return event; }

    @NonNull
    private final LiveData<Object> event = mutableEvent;

    /**
     * PurchaseController turns each posted state either into a toast or into a StateDialogs
     * dialog.
     */
    @NonNull
    protected final SingleLiveEvent<State> getMutableState() { return mutableState; }

    @NonNull
    private final SingleLiveEvent<State> mutableState = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<State> getState() { return state; }

    @NonNull
    private final LiveData<State> state = mutableState;

    /**
     * PurchaseController opens the purchase dialog for each product posted here.
     */
    @NonNull
    protected final SingleLiveEvent<T> getMutableProductChoice() { return mutableProductChoice; }

    @NonNull
    private final SingleLiveEvent<T> mutableProductChoice = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<T> getProductChoice() { return productChoice; }

    @NonNull
    private final LiveData<T> productChoice = mutableProductChoice;

    /**
     * PurchaseController shows the unpurchasable dialog for each product posted here, and that
     * dialog offers a login choice.
     */
    @NonNull
    protected final SingleLiveEvent<T> getMutableLoginPrompt() { return mutableLoginPrompt; }

    @NonNull
    private final SingleLiveEvent<T> mutableLoginPrompt = new SingleLiveEvent<>();

    @NonNull
    public final LiveData<T> getLoginPrompt() { return loginPrompt; }

    @NonNull
    private final LiveData<T> loginPrompt = mutableLoginPrompt;

    /**
     * The view model keeps no pre-live flag of its own. isPreLive and setPreLive both read and
     * write the use case's flag.
     */
    public boolean isPreLive() { return useCase.isPreLive(); }

    @Nullable
    public String getUserId() {
        // The use case's user id, which may be null.
        return useCase.getUserId();
    }

    public void setPreLive(boolean preLive) {
        useCase.setPreLive(preLive);
    }
}
