/*
 * Decides whether a Ptv product bundle may be bought and returns one of four results: Success,
 * Warning with a message, Impossible with a message, or Cancelled. process checks in a fixed
 * order: flags on the product, then a missing InApp entry, then what subscriptions the product
 * list contains. That last check picks one of three nested resolvers. A list holding a subscribed
 * total subscription goes to totalSubsResolver, one holding only a subscribed Ptv subscription
 * goes to ptvSubsResolver, and any other list goes to defaultResolver. Each nested resolver
 * branches on the bundle's product type, the login state and which pid the subscriptions in the
 * list belong to.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus;
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus;
import kr.co.sysavan.pinkfongid.membership.data.ProductKt;
import kr.co.sysavan.pinkfongid.membership.ui.ProductState;
import kr.co.sysavan.pinkfongid.membership.ui.Processor;
import kr.co.sysavan.pinkfongid.membership.ui.Processor.ProcessResult;

/**
 * process takes raw ProductState and List and casts the bundle's product to Product.Ptv, so
 * callers must pass bundles of that product type.
 */
public final class PtvStatusResolver implements Processor {
    /**
     * None of the three resolvers has fields, so one instance of each is reused across every
     * process call.
     */
    private final TotalSubsStatusResolver totalSubsResolver = new TotalSubsStatusResolver();

    private final PtvSubsStatusResolver ptvSubsResolver = new PtvSubsStatusResolver();

    private final DefaultStatusResolver defaultResolver = new DefaultStatusResolver();

    @Override
    public ProcessResult process(ProductState bundle, List products) {
        // A non-null result from the flags wins over every check below it.
        ProcessResult statusFromFlags = statusFromFlags((Product.Ptv) bundle.getProduct());

        if (statusFromFlags != null) {
            return statusFromFlags;
        }
        // Without an InApp entry nothing can be bought, so the result is Cancelled before any
        // subscription checks.
        if (((Product.Ptv) bundle.getProduct()).getInApp() == null) {
            return ProcessResult.Cancelled.INSTANCE;
        } else if (ProductKt.containsSubscribedTotalSubs(products)) {
            return totalSubsResolver.resolve(bundle, products);
        } else if (ProductKt.containsSubscribedPtvSubs(products)) {
            return ptvSubsResolver.resolve(bundle, products);
        } else {
            return defaultResolver.resolve(bundle);
        }
    }

    // Flags on the product itself decide the result before any subscription checks.
    private ProcessResult statusFromFlags(Product.Ptv product) {
        // Bitwise | evaluates every getter but gives the same truth value as ||. Different market
        // or duplicate subscribe yields a Warning carrying purchaseStatus, or Cancelled when that
        // message is null.
        if (product.isDifferentMarket() | product.isDuplicateSubscribe()) {
            String message = product.getPurchaseStatus();
            return message != null
                    ? new ProcessResult.Warning(message)
                    : ProcessResult.Cancelled.INSTANCE;
        }
        // Checked after the warning group, so a product that is both isDifferentMarket and
        // isScheduledSale gets a Warning, not Impossible.
        if (product.isScheduledSale() | product.isReadyForDownUpGrade() | product.isReadyForDownUpGradeFromOtherStore()
                | product.isSubscribedFromOtherStores() | product.isNotSupportedCountry()) {
            String message = product.getPurchaseStatus();
            return message != null
                    ? new ProcessResult.Impossible(message)
                    : ProcessResult.Cancelled.INSTANCE;
        }
        // null tells process that no flag applied and the subscription checks should run.
        return null;
    }

    /**
     * Used only when the list contains a subscribed total subscription.
     */
    private static final class TotalSubsStatusResolver {
        public final ProcessResult resolve(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // A Ptv subscription bundle goes to resolveLoggedInSubs and a total subscription
            // bundle to resolveLoggedOutSubs. Both return Impossible with the login-required
            // message when the user is not logged in. A bundle of neither type is Cancelled.
            if (bundle.getProduct().isPtvSubs()) {
                return resolveLoggedInSubs(bundle, products);
            } else if (bundle.getProduct().isTotalSubs()) {
                return resolveLoggedOutSubs(bundle, products);
            } else {
                return ProcessResult.Cancelled.INSTANCE;
            }
        }

        private ProcessResult resolveLoggedInSubs(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            if (bundle.isLoggedIn()) {
                return resolveTotalSubsPurchasable(bundle, products);
            } else {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue());
            }
        }

        private ProcessResult resolveLoggedOutSubs(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            if (bundle.isLoggedIn()) {
                return resolveTotalSubsByPid(bundle, products);
            } else {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue());
            }
        }

        private ProcessResult resolveTotalSubsPurchasable(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // Trace for the current pid owning the total subscription. A product that is neither
            // bound nor unbound subscribed Ptv gives a Warning that it can still be bought. An
            // unbound one gives Impossible with a login requirement, and a bound one gives
            // AlreadySubsSubscribed.
            if (ProductKt.containsTotalSubsByCurrentPid(products)) {
                if (!bundle.getProduct().isBoundSubscribedPtvSubs()) {
                    if (!bundle.getProduct().isUnboundSubscribedPtvSubs()) {
                        return new ProcessResult.Warning(
                                PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.getValue());
                    }
                    return new ProcessResult.Impossible(
                            UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.getValue());
                }
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.AlreadySubsSubscribed.getValue());
            } else if (ProductKt.containsTotalSubsByOtherPid(products)) {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
            } else {
                return ProcessResult.Cancelled.INSTANCE;
            }
        }

        private ProcessResult resolveTotalSubsByPid(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // The bundle's own subscription decides first: bound total subscription gives
            // AlreadySubsSubscribed, any other subscribed state gives
            // SubscribedTotalSubsByOtherPid. An unsubscribed product succeeds only when the
            // current pid owns the total subscription.
            if (bundle.getProduct().isSubscribed()) {
                if (bundle.getProduct().isSubscribedBoundTotalSubs()) {
                    return new ProcessResult.Impossible(
                            UnPurchasableStatus.AlreadySubsSubscribed.getValue());
                }
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
            } else if (ProductKt.containsTotalSubsByCurrentPid(products)) {
                return ProcessResult.Success.INSTANCE;
            } else {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
            }
        }
    }

    /**
     * Used when the list has a subscribed Ptv subscription and no subscribed total subscription,
     * since process checks total subscriptions first.
     */
    private final class PtvSubsStatusResolver {
        public final ProcessResult resolve(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            if (bundle.getProduct().isPtvSubs()) {
                return resolveLoggedInPtvSubs(bundle, products);
            } else if (bundle.getProduct().isTotalSubs()) {
                return resolveLoggedOutTotalSubs(bundle, products);
            } else {
                return ProcessResult.Cancelled.INSTANCE;
            }
        }

        private ProcessResult resolveLoggedInPtvSubs(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            if (bundle.isLoggedIn()) {
                return resolvePtvSubsPurchasable(bundle, products);
            } else {
                // Not being logged in does not block a Ptv subscription by itself;
                // resolveLoggedOutPtvSubs can still return Success.
                return resolveLoggedOutPtvSubs(bundle, products);
            }
        }

        private ProcessResult resolveLoggedOutPtvSubs(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // A subscribed product gives AlreadySubsSubscribed when bound, otherwise the other-pid
            // login message. An unsubscribed product is blocked only when another pid holds a Ptv
            // subscription; otherwise Success.
            if (bundle.getProduct().isSubscribed()) {
                if (!bundle.getProduct().isBoundSubscribedPtvSubs()) {
                    return new ProcessResult.Impossible(
                            UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.getValue());
                }
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.AlreadySubsSubscribed.getValue());
            } else if (ProductKt.containsPtvSubsByOtherPid(products)) {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.getValue());
            } else {
                return ProcessResult.Success.INSTANCE;
            }
        }

        private ProcessResult resolveLoggedOutTotalSubs(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // For a total subscription bundle, logged-in users go through pid checks. A logged-out
            // user gets Impossible if the product is already subscribed, or a Warning that login
            // is needed to buy.
            if (bundle.isLoggedIn()) {
                return resolveTotalSubsByPtv(bundle, products);
            } else if (bundle.getProduct().isSubscribed()) {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue());
            } else {
                return new ProcessResult.Warning(
                        PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.getValue());
            }
        }

        private ProcessResult resolvePtvSubsPurchasable(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // Other-pid ownership is checked first, so a list with Ptv subscriptions from both the
            // current and another pid gives Impossible.
            if (ProductKt.containsPtvSubsByOtherPid(products)) {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedPtvSubsByOtherPid.getValue());
            } else if (ProductKt.containsPtvSubsByCurrentPid(products)) {
                if (bundle.getProduct().isSubscribed()) {
                    return new ProcessResult.Impossible(
                            UnPurchasableStatus.AlreadySubsSubscribed.getValue());
                }
                return ProcessResult.Success.INSTANCE;
            } else {
                // Cancelled when the list's subscribed Ptv subscription matches neither the
                // current nor another pid.
                return ProcessResult.Cancelled.INSTANCE;
            }
        }

        private ProcessResult resolveTotalSubsByPtv(
                ProductState<Product.Ptv> bundle,
                List<Product.Ptv> products) {
            // Same subscribed-product outcome as resolveTotalSubsByPid, but unsubscribed products
            // are then judged by who owns the Ptv subscription. Another pid gives Impossible, the
            // current pid gives Success, and neither gives Cancelled.
            if (bundle.getProduct().isSubscribed()) {
                if (bundle.getProduct().isSubscribedBoundTotalSubs()) {
                    return new ProcessResult.Impossible(
                            UnPurchasableStatus.AlreadySubsSubscribed.getValue());
                }
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
            } else if (ProductKt.containsPtvSubsByOtherPid(products)) {
                return new ProcessResult.Impossible(
                        UnPurchasableStatus.SubscribedPtvSubsByOtherPid.getValue());
            } else if (ProductKt.containsPtvSubsByCurrentPid(products)) {
                return ProcessResult.Success.INSTANCE;
            } else {
                return ProcessResult.Cancelled.INSTANCE;
            }
        }
    }

    /**
     * Used when the list contains no subscribed subscription of either kind; only the product type
     * and, for total subscriptions, the login state matter.
     */
    private final class DefaultStatusResolver {
        public final ProcessResult resolve(ProductState<Product.Ptv> bundle) {
            if (bundle.getProduct().isPtvSubs()) {
                return ProcessResult.Success.INSTANCE;
            } else if (bundle.getProduct().isTotalSubs()) {
                // Example: a logged-out user picking a total subscription gets a Warning asking
                // for login, while the same user picking a Ptv subscription gets Success.
                if (!bundle.isLoggedIn()) {
                    return new ProcessResult.Warning(
                            PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.getValue());
                } else {
                    return ProcessResult.Success.INSTANCE;
                }
            } else {
                // A product that is neither a Ptv nor a total subscription is always Cancelled
                // here.
                return ProcessResult.Cancelled.INSTANCE;
            }
        }
    }
}
