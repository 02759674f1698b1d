/*
 * Connects a purchase view model's streams to dialogs, toasts and purchase requests on a
 * FragmentActivity. Each observe method subscribes one stream, with the activity as lifecycle
 * owner. A product choice opens the purchase dialog, whose answer either builds a store-specific
 * PurchaseRequest behind a number quiz or hands the product back to the view model. States,
 * results and login prompts open dialogs whose Retry or Login choices call back into the view
 * model. Nothing is observed until the observe methods are called.
 */
package kr.co.sysavan.pinkfongid.membership.ui.purchase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.MembershipResources;
import kr.co.sysavan.pinkfongid.membership.common.RequestCode;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.State;
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest;
import kr.co.sysavan.pinkfongid.membership.ui.BaseViewModel;
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogs;
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchaseDialogs;
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogs;
import kr.co.sysavan.quiz.NumberQuizDialog;

public final class PurchaseController<T extends Product> implements ProductLoadingObserver {
    private final FragmentActivity activity;
    private final BaseViewModel<T> viewModel;

    public PurchaseController(@NonNull FragmentActivity activity, @NonNull BaseViewModel<T> viewModel) { this.activity = activity;
        Objects.requireNonNull(activity, "activity");
        this.viewModel = viewModel;
        Objects.requireNonNull(viewModel, "viewModel");
    }

    /**
     * Used for the LoginWhenPurchase answer: hands the product to onProductSelected without
     * building a purchase request. A null product only shows a toast, with fixed text when
     * MembershipManager reports test mode and the localized purchase error otherwise.
     */
    private final void submitPurchase(T product) {
        if (product != null) {
            viewModel.onProductSelected(product);
        } else {
            ViewExtensionsKt.showToast(activity, MembershipManager.instance.isTest() ? "Product Null When Purchase" : ViewExtensionsKt.getStringRes(activity, MembershipResources.DialogStrings.purchaseError));
        }

    }

    /**
     * Used for the Purchase answer: builds a request for the current market and sends it only
     * after the number quiz is passed; a null product gets the same toast as in submitPurchase.
     */
    private final void startPurchase(T product) {
        if (product != null) {
            PurchaseRequest purchaseRequest;
            // Only Amazon and Google Play are handled; any other market throws
            // NoWhenBranchMatchedException instead of going on without a request.
            switch(Market.Companion.getCurrentMarket()) {
                case AMAZON:
                    purchaseRequest = PurchaseRequest.Amazon.Companion.createFromProduct(product);
                    break;
                case GOOGLE_PLAY:
                    purchaseRequest = PurchaseRequest.Google.Companion.createPurchaseRequest(activity, product);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }

            // If either builder returns null, the purchase error toast is shown and no quiz opens.
            if (purchaseRequest == null) {
                ViewExtensionsKt.showToastRes(activity, MembershipResources.DialogStrings.purchaseError);
            } else {
                PurchaseRequest request = purchaseRequest;

                // The purchase request is only sent once the dialog has been passed
                (new NumberQuizDialog(activity, (new Function0<Unit>() {
                    public Unit invoke() {
                        viewModel.onPurchaseRequested(request);
                        return Unit.INSTANCE;
                    }
                }), null)).show();
            }
        } else {
            ViewExtensionsKt.showToast(activity, MembershipManager.instance.isTest() ? "Product Null When Purchase" : ViewExtensionsKt.getStringRes(activity, MembershipResources.DialogStrings.purchaseError));
        }

    }

    public void observeState() {
        viewModel.getState().observe(activity, (Observer<State>) (state) -> {
            // Non-retryable states other than UnknownError become toasts. InvalidItem,
            // GoogleBillingUnavailable and AmazonBillingFailed get their own messages,
            // PurchaseUserCanceled shows nothing, and all others get the generic purchase error.
            // HTTP error states (the retryable ones) and UnknownError go to StateDialogs.
            if (!state.isHttpError() && state != State.UnknownError) {
                Context context;
                int messageRes;
                if (state == State.InvalidItem) {
                    context = (Context)activity;
                    messageRes = MembershipResources.DialogStrings.invalidItem;
                } else if (state == State.GoogleBillingUnavailable) {
                    context = (Context)activity;
                    messageRes = MembershipResources.DialogStrings.billingUnavailable;
                } else {
                    // The nested checks split the remaining states: AmazonBillingFailed leaves
                    // this block to set amazonBillingFailed for the shared toast below. A user
                    // cancel returns silently, and any other state shows the generic toast and
                    // returns before that shared call.
                    if (state != State.AmazonBillingFailed) {
                        if (state == State.PurchaseUserCanceled) {
                            return;
                        }

                        // In test mode, the toast text is "Handle purchase Error " followed by the
                        // state's string form, instead of the localized message.
                        ViewExtensionsKt.showToast(activity, MembershipManager.instance.isTest() ? "Handle purchase Error " + state : ViewExtensionsKt.getStringRes(activity, MembershipResources.DialogStrings.purchaseError));
                        return;
                    }

                    context = (Context)activity;
                    messageRes = MembershipResources.DialogStrings.amazonBillingFailed;
                }

                ViewExtensionsKt.showToast(context, ViewExtensionsKt.getStringRes(activity, messageRes));
            } else {
                StateDialogs dialogs = StateDialogs.INSTANCE;

                // Retry always passes 1 to onError, whereas observeResult passes the count carried
                // by the result; every other dialog case does nothing.
                dialogs.handle(new StateDialogs.Params(this.activity, state, (kotlin.jvm.functions.Function1<? super StateDialogs.Case, Unit>) (new Function1<StateDialogs.Case, Unit>() {
                            public Unit invoke(@NonNull StateDialogs.Case dialogCase) {
                                if (dialogCase == StateDialogs.Case.Retry) {
                                    viewModel.onError(1);
                                }

                                return Unit.INSTANCE;
                            }
                        })));
            }
        });
    }
    public void observeMessage() {
        viewModel.getMessage().observe(activity,(Observer<String>)(message) -> {
            Context context = (Context)activity;
            ViewExtensionsKt.showToast(context, message);
        });
    }
    public void observeProductChoice() {
        viewModel.getProductChoice().observe(activity,(Observer<T>)(product) -> {
            Context context = (Context)activity;
            PurchaseDialogs.INSTANCE.handle(new PurchaseDialogs.Params(context, product, (kotlin.jvm.functions.Function1<? super PurchaseDialogs.ReturnData, Unit>) (new Function1<PurchaseDialogs.ReturnData, Unit>() {
                public Unit invoke(@NonNull PurchaseDialogs.ReturnData data) {
                    // Purchase goes through the market request and the quiz, LoginWhenPurchase
                    // goes back to the view model through submitPurchase, and every other case is
                    // ignored. The product comes from the dialog's return data rather than the
                    // observed value, and is cast to T unchecked.
                    switch(data.getCase()) {
                        case Purchase:
                            startPurchase((T) data.getProduct());
                            break;
                        case LoginWhenPurchase:
                            submitPurchase((T) data.getProduct());
                            break;
                        default:
                            return Unit.INSTANCE;
                    }
                    return Unit.INSTANCE;
                }
            })));
        });
    }
    public void observeMessageRes() {
        viewModel.getMessageRes().observe(activity,(Observer<Integer>)(messageRes) -> {
            Context context = (Context)activity;
            // Posted values must be non-null resource ids, since intValue unboxes them.
            ViewExtensionsKt.showToastRes(context, messageRes.intValue());
        });
    }
    public void observeResult() {
        viewModel.getResult().observe(activity,(Observer<Pair<State, Integer>>)(result) -> {
            State state = (State)result.getFirst();
            // Captured for the Retry callback and passed back unchanged; for example, a result of
            // (state, 2) becomes onError(2) when the user picks Retry.
            int retryCount = ((Number)result.getSecond()).intValue();
            StateDialogs.Params params = new StateDialogs.Params(activity, state, (kotlin.jvm.functions.Function1<? super StateDialogs.Case, Unit>) (new Function1<StateDialogs.Case, Unit>() {
                public Unit invoke(@NonNull StateDialogs.Case dialogCase) {
                    if (dialogCase == StateDialogs.Case.Retry) {
                        viewModel.onError(retryCount);
                    }

                    return Unit.INSTANCE;
                }
            }));
            StateDialogs dialogs = StateDialogs.INSTANCE;
            dialogs.handle(params);
        });
    }
    public void observeEvent() {
        viewModel.getEvent().observe(activity,(Observer<Object>)(event) -> {
            // The posted object is ignored. Each emission shows the RetryOver dialog with a null
            // callback, so no choice in it calls back into this controller.
            StateDialogs.INSTANCE.handle(new StateDialogs.Params(activity, State.RetryOver, (Function1<? super StateDialogs.Case, Unit>)null));
        });
    }
    public void observeLoginPrompt() {
        viewModel.getLoginPrompt().observe(activity,(Observer<T>)(product) -> {
            Context context = (Context)activity;
            // Only the Login choice acts: it starts login with the Login request code, which
            // PurchaseLoginHandler matches in onActivityResult to retry on success.
            UnPurchasableDialogs.INSTANCE.show(new UnPurchasableDialogs.DialogParams(context, product, (kotlin.jvm.functions.Function1)(new Function1<UnPurchasableDialogs.Choice, Unit>() {
                public Unit invoke(@NonNull UnPurchasableDialogs.Choice choice) {
                    switch(choice) {
                        case Login:
                            viewModel.startForResult(activity, RequestCode.Login.getCode());
                            break;
                        default:
                            break;
                    }

                    return Unit.INSTANCE;
                }
            })));
        });
    }
}
