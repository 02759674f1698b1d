/*
 * Decides whether an interactive product can be bought and which status to report. The result is a
 * Processor.ProcessResult of Success, Warning, Impossible or Cancelled. process first checks
 * market and sale flags on the product itself. Only when none apply and an in-app entry exists
 * does it hand off to one of two nested resolvers, chosen by whether the products list holds a
 * subscribed total subscription. Both nested resolvers split on isTotalSubs, then isNcItem, then
 * fall back to Cancelled, and branch further on login state and on which pid owns a subscription
 * or purchase.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive;

import kotlin.NoWhenBranchMatchedException;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive;
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.PurchasableStatus;
import kr.co.sysavan.pinkfongid.membership.data.Product.Interactive.UnPurchasableStatus;
import kr.co.sysavan.pinkfongid.membership.data.ProductKt;
import kr.co.sysavan.pinkfongid.membership.ui.ProductState;
import kr.co.sysavan.pinkfongid.membership.ui.Processor;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult.Cancelled;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult.Impossible;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult.Success;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult.Warning;

public final class InteractiveStatusResolver implements Processor {
    private final SubscriptionStatusResolver subscriptionResolver;
    private final PurchaseStatusResolver purchaseResolver;
    /**
     * Returns null to mean no product-level blocker, and process carries on; any non-null value
     * ends resolution. A same-market product with a blocking flag yields Impossible and a
     * different-market product always yields Warning, each carrying the product's purchase status.
     * Either becomes Cancelled when that status is null.
     */
    private ProcessResult mapInteractiveStatus(Interactive product) {
        ProcessResult result;
        if (!product.isDifferentMarket()) {
            // The non-short-circuit | evaluates all five getters; any single true value, for
            // example a scheduled sale alone, counts as blocking.
            boolean hasBlockingStatus = product.isScheduledSale() | product.isReadyForDownUpGrade() | product.isReadyForDownUpGradeFromOtherStore() | product.isSubscribedFromOtherStores() | product.isNotSupportedCountry();
            if (!hasBlockingStatus) {
                return null;
            }

            String status = product.getPurchaseStatus();
            ProcessResult mapped = status != null? (ProcessResult)(new Impossible(status)) : (ProcessResult)null;
            result = mapped;
            if (mapped == null) {
                result = (ProcessResult)Cancelled.INSTANCE;
            }
        } else {
            // Different market is tested first, so such a product gets a Warning even if a
            // blocking flag like isScheduledSale is also set.
            String status = product.getPurchaseStatus();
            ProcessResult mapped = status != null? (ProcessResult)(new Warning(status)) : (ProcessResult)null;
            result = mapped;
            if (mapped == null) {
                result = (ProcessResult)Cancelled.INSTANCE;
            }
        }

        return (ProcessResult)result;
    }

    @Override
    public ProcessResult process(ProductState bundle, List products) {
        // The bundle's product must be an Interactive, or these casts throw ClassCastException.
        ProcessResult mappedStatus = this.mapInteractiveStatus((Interactive) bundle.getProduct());
        ProcessResult result;
        if (mappedStatus == null) {
            // A product with no in-app entry is Cancelled before any list-wide checks run.
            if (((Interactive) bundle.getProduct()).getInApp() == null) {
                return (ProcessResult)Cancelled.INSTANCE;
            }

            // This check runs over the whole products list rather than the bundle's own product,
            // so the list's contents decide which resolver answers.
            if (ProductKt.hasSubscribedTotalSubs((List)products)) {
                result = this.subscriptionResolver.resolveSubscriptionForBundle((ProductState)bundle, (List)products);
            } else {
                result = this.purchaseResolver.resolvePurchaseForBundle((ProductState)bundle, (List)products);
            }
        } else {
            result = mappedStatus;
        }

        return result;
    }

    public InteractiveStatusResolver() {
        this.subscriptionResolver = new SubscriptionStatusResolver();
        this.purchaseResolver = new PurchaseStatusResolver();
    }

    private static final class SubscriptionStatusResolver {
        public SubscriptionStatusResolver() {
        }

        private final ProcessResult subscribedStatusForPid(ProductState<Interactive> bundle) {

            // Every outcome is Impossible; only the reason differs. Logged out gives
            // SubscribedTotalSubsByOtherPidAndRequireLogin. Logged in and bound to the current id
            // gives AlreadySubscribed. Otherwise it gives SubscribedTotalSubsByOtherPid.
            return (bundle.isLoggedIn()? (!bundle.getProduct().isBindingCurrentId()? (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue())): (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadySubscribed.getValue()))): (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue())));
        }

        private final ProcessResult resolveOwnedSubscription(ProductState<Interactive> bundle, List<Interactive> product) {
            boolean subscribed = bundle.getProduct().isSubscribed();
            Object result;
            if (subscribed) {
                result = this.subscribedStatusForPid(bundle);
            } else {
                if (subscribed) {
                    throw new NoWhenBranchMatchedException();
                }

                result = this.resolveSubscriptionStatus(bundle, product);
            }

            return (ProcessResult)result;
        }

        /**
         * Handles an unsubscribed total-subscription product. Logged out, it only warns that login
         * is needed. Logged in, the checks run in order: another pid's total subscription gives
         * Impossible, so it wins over a duplicate. A duplicate subscription then gives Warning
         * with the product's status, or Cancelled if that status is null. Anything else gives
         * Success.
         */
        private final ProcessResult resolveSubscriptionStatus(ProductState<Interactive> bundle, List<Interactive> products) {
            ProcessResult result;
            if (bundle.isLoggedIn()) {
                String status;
                if (ProductKt.hasTotalSubsSubscribedByOtherPid(products)) {
                    result = (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue()));
                } else if (bundle.getProduct().isDuplicateSubscribe()) {
                    status = bundle.getProduct().getPurchaseStatus();
                    ProcessResult mapped = status != null? (ProcessResult)(new Warning(status)) : (ProcessResult)null;
                    result = mapped;
                    if (mapped == null) {
                        result = (ProcessResult)Cancelled.INSTANCE;
                    }
                } else {
                    result = (ProcessResult)Success.INSTANCE;
                }
            } else {
                result = (ProcessResult)(new Warning(PurchasableStatus.UnSubscribedSubsRequireLogin.getValue()));
            }

            return (ProcessResult)result;
        }

        private final ProcessResult resolvePurchaseState(ProductState<Interactive> bundle, List<Interactive> products) {
            boolean subscribed = bundle.getProduct().isSubscribed();
            Object result;
            if (subscribed) {
                result = this.resolvePurchasedStatus(bundle, products);
            } else {
                if (subscribed) {
                    throw new NoWhenBranchMatchedException();
                }

                result = this.resolvePurchasableSubscription(bundle, products);
            }

            return (ProcessResult)result;
        }

        private final ProcessResult resolvePurchasedStatus(ProductState<Interactive> bundle, List<Interactive> products) {
            // Logged out gives AlreadyPurchased. Logged in, a bound subscribed NC item gives
            // AlreadyPurchased whether or not another pid holds a total subscription. An unbound
            // item, or any non-bound item while another pid holds one, gives
            // SubscribedTotalSubsByOtherPid. An item with neither flag and no other-pid
            // subscription gives Cancelled.
            return (bundle.isLoggedIn()? (ProductKt.hasTotalSubsSubscribedByOtherPid(products)? (!bundle.getProduct().isBoundSubscribedNcItem()? (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue())): (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue()))): (!bundle.getProduct().isBoundSubscribedNcItem()? (!bundle.getProduct().isUnboundSubscribedNcItem()? (ProcessResult)Cancelled.INSTANCE: (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue()))): (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue())))): (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue())));
        }

        private final ProcessResult resolvePurchasableSubscription(ProductState<Interactive> bundle, List<Interactive> products) {
            // An unsubscribed NC item stays purchasable when logged in, with a Warning telling
            // whether the current pid or another holds the total subscription. Logged out, it is
            // Impossible until login.
            return (bundle.isLoggedIn()? (ProductKt.hasTotalSubsSubscribedByCurrentPid(products)? (ProcessResult)(new Warning(PurchasableStatus.SubscribedTotalSubsButCanPurchase.getValue())): (ProcessResult)(new Warning(PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.getValue()))): (ProcessResult)(new Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue())));
        }

        public final ProcessResult resolveSubscriptionForBundle(ProductState<Interactive> bundle, List<Interactive> products) {
            // isTotalSubs is tested before isNcItem, so a product flagged as both takes the
            // total-subscription path.
            return bundle.getProduct().isTotalSubs() ? this.resolveOwnedSubscription(bundle, products) : (bundle.getProduct().isNcItem() ? this.resolvePurchaseState(bundle, products) : (ProcessResult)Cancelled.INSTANCE);
        }
    }

    private static final class PurchaseStatusResolver {
        public PurchaseStatusResolver() {
        }

        /**
         * Reached for total-subscription products when no subscribed total subscription is in the
         * list. No branch returns Impossible: logging out or another pid's NC purchase only warns.
         */
        private final ProcessResult resolveNcItemStatus(ProductState<Interactive> bundle, List<Interactive> products) {
            return bundle.isLoggedIn() ? (ProductKt.hasNcItemPurchasedByOtherPid(products) ? (ProcessResult)(new Warning(PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.getValue())) : (ProcessResult)Success.INSTANCE) : (ProcessResult)(new Warning(PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.getValue()));
        }

        /**
         * Handles an NC item when no subscribed total subscription is in the list. Logged out,
         * only the item's own isSubscribed flag decides between AlreadyPurchased and Success.
         * Logged in with neither bound nor unbound set, another pid's NC purchase gives a Warning,
         * and no such purchase gives Success.
         */
        private final ProcessResult resolveNcPurchaseState(ProductState<Interactive> bundle, List<Interactive> products) {
            ProcessResult result;
            if (bundle.isLoggedIn()) {
                if (ProductKt.hasNcItemPurchasedByOtherPid(products)) {
                    // When both flags are set, the order matters. Under another pid's purchase,
                    // unbound is checked first and gives the login-required Impossible. In the
                    // branches below, bound is checked first and gives AlreadyPurchased.
                    result = (ProcessResult)(!bundle.getProduct().isUnboundSubscribedNcItem() ? (!bundle.getProduct().isBoundSubscribedNcItem() ? (ProcessResult)(new Warning(PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.getValue())) : (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue()))) : (ProcessResult)(new Impossible(UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.getValue())));
                } else if (bundle.getProduct().isBoundSubscribedNcItem()) {
                    result = (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue()));
                } else if (bundle.getProduct().isUnboundSubscribedNcItem()) {
                    result = (ProcessResult)(new Impossible(UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.getValue()));
                } else {
                    result = (ProcessResult)Success.INSTANCE;
                }
            } else if (bundle.getProduct().isSubscribed()) {
                result = (ProcessResult)(new Impossible(UnPurchasableStatus.AlreadyPurchased.getValue()));
            } else {
                result = (ProcessResult)Success.INSTANCE;
            }

            return (ProcessResult)result;
        }

        public final ProcessResult resolvePurchaseForBundle(ProductState<Interactive> bundle, List<Interactive> products) {
            // Same type order as the subscription resolver: total subscription, then NC item, else
            // Cancelled.
            return bundle.getProduct().isTotalSubs() ? this.resolveNcItemStatus(bundle, products) : (bundle.getProduct().isNcItem() ? this.resolveNcPurchaseState(bundle, products) : (ProcessResult)Cancelled.INSTANCE);
        }
    }
}
