/*
 * Shows a modal alert that explains why a product cannot be bought, then reports the user's button
 * press back to the caller. Callers build a DialogParams (context, product, callback) and pass it
 * to show on INSTANCE. show picks a path by product kind, Ptv or Interactive. Each path first
 * shows the product's status toast, then tests status predicates in a fixed order and opens the
 * dialog for the first one that matches. Every dialog is non-cancelable and invokes the callback
 * with a Choice before it dismisses itself.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.R;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.Product;

/**
 * Stateless holder of dialog logic; the private constructor means INSTANCE is the only instance,
 * and all state travels in the DialogParams passed to each call.
 */
public final class UnPurchasableDialogs {

    public static final UnPurchasableDialogs INSTANCE = new UnPurchasableDialogs();

    /**
     * Immutable bundle of the inputs for one dialog request, passed unchanged from show down to
     * whichever dialog builder is chosen; equals, hashCode and toString are value-style over all
     * three fields.
     */
    public static final class DialogParams {
        private final Context context;
        private final Product product;
        private final Function1<Choice, Unit> callback;

        /**
         * The suppression covers the unchecked cast of the wildcard callback in the constructor.
         */
        @SuppressWarnings("unchecked")
        public DialogParams(Context context, Product product, Function1<? super Choice, Unit> callback) {
            // These checks fail fast with a NullPointerException naming the argument, which is why
            // hashCode can call hashCode on every field without null guards.
            Objects.requireNonNull(context, "context");
            Objects.requireNonNull(product, "product");
            Objects.requireNonNull(callback, "callback");
            this.context = context;
            this.product = product;
            // The callback accepts Choice or any supertype of it, so invoking it with a Choice is
            // always valid; the cast only lets the field carry the exact type the accessor
            // returns.
            this.callback = (Function1<Choice, Unit>) callback;
        }

        public final Context context() {
            return context;
        }

        public final Product product() {
            return product;
        }

        public final Function1<Choice, Unit> callback() {
            return callback;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DialogParams)) {
                return false;
            }
            DialogParams other = (DialogParams) o;
            // Callbacks are compared with their own equals, so two params holding separately
            // created lambdas generally compare unequal even when context and product match.
            return Objects.equals(context, other.context)
                    && Objects.equals(product, other.product)
                    && Objects.equals(callback, other.callback);
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier combination; for field hashes 1, 2 and 3 it gives
            // (1*31+2)*31+3 = 1026, and int overflow simply wraps.
            return (context.hashCode() * 31 + product.hashCode()) * 31 + callback.hashCode();
        }

        @Override
        public String toString() {
            return "Params(context=" + context + ", product=" + product + ", callback=" + callback + ")";
        }
    }

    private UnPurchasableDialogs() {
    }

    /**
     * Result reported to the callback: Confirm for every single-button dialog and for the cancel
     * button of the two login dialogs, Login only for their positive button.
     */
    public enum Choice {
        Confirm,
        Login,
    }

    /**
     * Precondition: the product must be a Ptv. show calls this only after an instanceof check, so
     * the exception only fires on direct misuse. The predicates are tested top to bottom and only
     * the first true one opens a dialog; a product that is both scheduled and already subscribed
     * gets the scheduled-sale message. If none is true, only the toast appears and the callback is
     * never invoked.
     */
    private void showPtvDialog(DialogParams params) {
        if (!(params.product() instanceof Product.Ptv)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        final Product.Ptv ptv = (Product.Ptv) params.product();

        // The toast is shown before any branch, so it appears even when no dialog follows.
        ptv.showPurchaseStatusToast(params.context());

        if (ptv.isScheduledSale()) {
            showScheduledSaleDialog(params);
        } else if (ptv.isReadyForDownUpGrade()) {
            showReadyForDownUpGradeDialog(params);
        } else if (ptv.isReadyForDownUpGradeFromOtherStore()) {
            showReadyForDownUpGradeOtherStoreDialog(params);
        } else if (ptv.isSubscribedFromOtherStores()) {
            showSubscribedFromOtherStoreDialog(params);
        } else if (ptv.isNotSupportedCountry()) {
            showNotSupportedCountryDialog(params);
        } else if (ptv.isSubscribedTotalSubsByOtherPidAndRequireLogin()) {
            showSubscribedSubsByOtherPidAndLoginDialog(params);
        } else if (ptv.isSubscribedTotalSubsByOtherPid()) {
            showSubscribedSubsByOtherPidDialog(params);
        } else if (ptv.isSubscribedPtvSubsByOtherPidAndRequireLogin()) {
            // The login-required PTV case and the plain PTV case below both open this same
            // two-button login dialog.
            showPtvSubsByOtherPidAndLoginDialog(params);
        } else if (ptv.isSubscribedPtvSubsByOtherPid()) {
            showPtvSubsByOtherPidAndLoginDialog(params);
        } else if (ptv.isAlreadySubsSubscribed()) {
            showAlreadySubscribedDialog(params);
        }
    }

    /**
     * Same precondition as the PTV path, but a different order and grouping of predicates. Every
     * state with no match reaches the final else branch, which shows only a toast.
     */
    private void showInteractiveDialog(DialogParams params) {
        if (!(params.product() instanceof Product.Interactive)) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        final Product.Interactive interactive = (Product.Interactive) params.product();

        interactive.showPurchaseStatusToast(params.context());

        // Three distinct states share the one generic subscribed message.
        if (interactive.isSubscribedFromOtherStores()
                || interactive.isAlreadySubscribed()
                || interactive.isReadyForDownUpGradeFromOtherStore()) {

            showSubscribedDialog(params);

        } else if (interactive.isScheduledSale()) {

            showScheduledSaleDialog(params);

        } else if (interactive.isReadyForDownUpGrade()) {

            showReadyForDownUpGradeDialog(params);

        } else if (interactive.isNotSupportedCountry()) {

            showNotSupportedCountryDialog(params);

        } else if (interactive.isSubscribedTotalSubsByOtherPid()) {

            // In this path the plain other-account check comes before the login-required one, so
            // when both are true the single-button dialog is shown.
            showSubscribedSubsByOtherPidDialog(params);

        } else if (interactive.isSubscribedTotalSubsByOtherPidAndRequireLogin()) {

            showSubscribedSubsByOtherPidAndLoginDialog(params);

        } else if (interactive.isPurchasedNcItemByOtherPidAndRequireLogin()) {

            showPurchasedNcItemByOtherPidAndLoginDialog(params);

        } else if (interactive.isAlreadyPurchased()) {
            showAlreadyPurchasedDialog(params);
        } else {
            // Unhandled state: test builds show the raw status, others a generic message
            ViewExtensionsKt.showToast(params.context(), MembershipManager.instance.isTest()
                    ? "구매불가 Dialog error state : " + interactive.getStatus()
                    : ViewExtensionsKt.getStringRes(params.context(), R.string.not_available_for_purchase));
        }
    }

    /**
     * Template shared by every builder below: a message resource, a single Confirm button and
     * setCancelable(false). Back presses and outside taps therefore cannot close the dialog, so it
     * closes only through a button, and each button invokes the callback.
     */
    private void showSubscribedDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.common_subscribed_text)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    // The callback runs before dismiss, so the caller reacts while the dialog is
                    // still attached.
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        // Display is delegated to DialogUtils rather than calling show on the dialog directly.
        DialogUtils.show(dialog);
    }

    /**
     * Shown to PTV and interactive products alike when a sale is scheduled.
     */
    private void showScheduledSaleDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.scheduled_for_sale)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Shared by both product paths for a pending down/upgrade in this store; the other-store case
     * has its own message on the PTV path only.
     */
    private void showReadyForDownUpGradeDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.ready_for_down_up_grade)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    private void showReadyForDownUpGradeOtherStoreDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.ready_for_down_up_grade_other_store)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    private void showSubscribedFromOtherStoreDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.subscribed_from_other_store)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Shared by both paths when the country is unsupported.
     */
    private void showNotSupportedCountryDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.not_supported_country)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    private void showSubscribedSubsByOtherPidDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.subscribed_subs_by_other_pid)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Two-button variant: the negative button is labelled cancel but still reports Confirm, and
     * the positive button reports Login, so callers must treat Confirm as "dismissed without
     * logging in".
     */
    private void showSubscribedSubsByOtherPidAndLoginDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setPositiveButton(R.string.membership_do_login, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Login);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Only a Confirm button is offered here, so no Login choice can come from this dialog.
     */
    private void showPurchasedNcItemByOtherPidAndLoginDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    private void showAlreadySubscribedDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.already_subscribed)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    private void showAlreadyPurchasedDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.already_purchased)
                .setNegativeButton(R.string.membership_confirm, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Same two-button Confirm/Login contract as the total-subscription login dialog, with a
     * PTV-specific message; both PTV other-account branches lead here.
     */
    private void showPtvSubsByOtherPidAndLoginDialog(DialogParams params) {
        final AlertDialog dialog = new AlertDialog.Builder(params.context())
                .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
                .setNegativeButton(R.string.membership_cancel, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Confirm);
                    dialogInterface.dismiss();
                })
                .setPositiveButton(R.string.membership_do_login, (dialogInterface, which) -> {
                    params.callback().invoke(Choice.Login);
                    dialogInterface.dismiss();
                })
                .setCancelable(false)
                .create();

        DialogUtils.show(dialog);
    }

    /**
     * Public entry point. It requires non-null params. A product that is neither Ptv nor
     * Interactive falls through silently: no toast, no dialog and no callback.
     */
    public void show(DialogParams params) {
        Objects.requireNonNull(params, "params");

        final Product product = params.product();

        if (product instanceof Product.Ptv) {
            showPtvDialog(params);
        } else if (product instanceof Product.Interactive) {
            showInteractiveDialog(params);
        }
    }

}
