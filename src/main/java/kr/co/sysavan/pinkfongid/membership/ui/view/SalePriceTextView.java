/*
 * Shows a product's price or purchase status as text and colors it in a highlighted or normal
 * style. setProduct picks a binder by the ProductState subtype and calls bindStyle before
 * bindText. Each binder then branches on the product kind: NcItem or TotalSubs type strings for
 * interactive products, isTotalSubs or isPtvSubs for Ptv products. Store details are formatted as
 * price plus a localized period label. In test mode (MembershipManager.instance.isTest()), raw
 * marker strings replace the localized fallback texts. Any other ProductState subtype leaves the
 * text and style unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.NotImplementedError;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.MembershipResources;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;
import kr.co.sysavan.pinkfongid.membership.data.InApp;
import kr.co.sysavan.pinkfongid.membership.data.Product;
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail;
import kr.co.sysavan.pinkfongid.membership.ui.ProductState;

public final class SalePriceTextView extends AppCompatTextView {
    /**
     * Read once when the view is constructed, so period labels keep this language even if the
     * default locale changes later.
     */
    private final String languageCode = Locale.getDefault().getLanguage();

    public SalePriceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SalePriceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both style helpers set the text color and the background together, so calling one fully
     * replaces what the other set.
     */
    private void applyHighlightStyle() {
        setTextColor(ContextCompat.getColor(getContext(), MembershipResources.Color.textHighlight));
        setBackgroundResource(MembershipResources.Drawable.highlightBackground);
    }

    private void applyNormalStyle() {
        setTextColor(ContextCompat.getColor(getContext(), MembershipResources.Color.textNormal));
        setBackgroundResource(MembershipResources.Drawable.normalBackground);
    }

    /**
     * A fresh binder is created on every call; the binders hold no state, so the calls do not
     * depend on each other.
     */
    public <T extends Product> void setProduct(ProductState<T> bundle) {
        if (bundle instanceof ProductState.InteractiveItem) {
            InteractivePriceBinder binder = new InteractivePriceBinder();
            ProductState.InteractiveItem item = (ProductState.InteractiveItem) bundle;
            binder.bindStyle(item);
            binder.bindText(item);
        } else if (bundle instanceof ProductState.PtvItem) {
            PtvPriceBinder binder = new PtvPriceBinder();
            ProductState.PtvItem item = (ProductState.PtvItem) bundle;
            binder.bindStyle(item);
            binder.bindText(item);
        }
    }

    private final class InteractivePriceBinder {
        /**
         * Shared fallback: a raw marker in test mode, otherwise the localized unknown-price
         * string.
         */
        private String getErrorText() {
            if (MembershipManager.instance.isTest()) {
                return "DETAIL_ERROR";
            } else {
                return ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
            }
        }

        /**
         * Amazon formatting: an NC item shows the bare price, a total subscription adds a period
         * suffix, and any other product falls back to the error text.
         */
        private String getAmazonPriceText(Product.Interactive product, SkuDetail.Amazon detail) {
            if (product.isNcItem()) {
                return detail.getPrice();
            } else if (product.isTotalSubs()) {
                // An unrecognised period leaves only the price
                String periodText;
                SkuDetail.Amazon.SubscriptionPeriod period;
                // The product's period string is matched against P1M, then P1Y. Objects.equals
                // lets a null period simply match nothing; e.g. a period equal to P1M.getPeriod()
                // gives "price / label".
                if (Objects.equals(SkuDetail.Amazon.SubscriptionPeriod.P1M.getPeriod(), product.getSubscriptionPeriod())) {
                    period = SkuDetail.Amazon.SubscriptionPeriod.P1M;
                } else if (Objects.equals(SkuDetail.Amazon.SubscriptionPeriod.P1Y.getPeriod(), product.getSubscriptionPeriod())) {
                    period = SkuDetail.Amazon.SubscriptionPeriod.P1Y;
                } else {
                    period = null;
                }
                if (period == null) {
                    periodText = "";
                } else {
                    periodText = " / " + period.getLabel(getContext(), languageCode);
                }
                return detail.getPrice() + periodText;
            } else {
                return getErrorText();
            }
        }

        /**
         * Dispatches on the store. Any SkuDetail subtype other than Google or Amazon throws
         * NoWhenBranchMatchedException, so a new store must be handled here.
         */
        private String getPriceText(Product.Interactive product, SkuDetail detail) {
            if (detail instanceof SkuDetail.Google) {
                return getGooglePriceText((SkuDetail.Google) detail);
            } else if (detail instanceof SkuDetail.Amazon) {
                return getAmazonPriceText(product, (SkuDetail.Amazon) detail);
            }
            throw new NoWhenBranchMatchedException();
        }

        /**
         * Google formatting: an in-app type shows the price alone, a subscription type adds the
         * period, and any other type string falls back to the error text.
         */
        private String getGooglePriceText(SkuDetail.Google detail) {
            String type = detail.getType();
            if (Objects.equals(type, InApp.GoogleType.InApp.getValue())) {
                return String.valueOf(detail.getPrice());
            } else if (Objects.equals(type, InApp.GoogleType.Subs.getValue())) {
                // The null check has to run before the period lookup below, which receives the raw
                // period string.
                if (detail.getSubscriptionPeriod() == null) {
                    if (MembershipManager.instance.isTest()) {
                        return "Period Null";
                    } else {
                        return ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                    }
                }
                SkuDetail.Google.SubscriptionPeriod period = SkuDetail.Google.SubscriptionPeriod.valueOf(detail.getSubscriptionPeriod());
                String periodText = "/ " + period.getLabel(getContext(), languageCode);
                // Built as price + " " + "/ " + label, so a price of "4.99" with label "month"
                // renders as "4.99 / month", the same layout as the Amazon branch.
                return detail.getPrice() + " " + periodText;
            } else {
                return getErrorText();
            }
        }

        /**
         * Style for NC items. When logged out, a subscribed item with no scheduled sale gets the
         * normal style. The remaining paths fall through to the highlight style.
         */
        private void applyInteractiveStyle(ProductState.InteractiveItem bundle) {
            Product.Interactive product = bundle.getProduct();
            if (bundle.isLoggedIn()) {
                if (product.isSubscribed() && !product.isScheduledSale() && !product.isSubscribed()) {
                    if (!product.isSubscribed() && !product.isSubscribedFromOtherStores()) {
                        return;
                    }
                    applyNormalStyle();
                    return;
                }
            } else if (product.isSubscribed() && !product.isScheduledSale()) {
                if (!product.isSubscribed()) {
                    return;
                }
                applyNormalStyle();
                return;
            }
            applyHighlightStyle();
        }

        /**
         * Any other-store subscription or upgrade path gives normal style, whatever is scheduled.
         * Otherwise, with no sale or plan change pending, a purchased product is normal
         * and an unpurchased one is highlighted. Anything pending is highlighted.
         */
        private void applyTotalSubsStyle(ProductState.InteractiveItem bundle) {
            Product.Interactive product = bundle.getProduct();
            // The non-short-circuit | reads all three flags, but the boolean result is the same as
            // with ||.
            if (product.isSubscribedFromOtherStores() | product.isReadyForDownUpGrade() | product.isReadyForDownUpGradeFromOtherStore()) {
                applyNormalStyle();
                return;
            }
            if (!product.isScheduledSale() && !product.isReadyForDownUpGrade()) {
                if (product.isSubscribed()) {
                    applyNormalStyle();
                } else {
                    applyHighlightStyle();
                }
                return;
            }
            applyHighlightStyle();
        }

        /**
         * Picks the first matching case in this order: other-store subscription, scheduled sale,
         * missing InApp, then the sale price. A product that is both scheduled and subscribed
         * elsewhere therefore shows the other-store text.
         */
        private void setNcItemText(ProductState.InteractiveItem bundle) {
            String text;
            if (bundle.getProduct().isSubscribedFromOtherStores()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribedOtherStore);
            } else if (bundle.getProduct().isScheduledSale()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.scheduledSale);
            } else if (bundle.getProduct().getInApp() == null) {
                // With no InApp, the test marker wins over the subscription status; otherwise
                // subscribed items say so and the rest are not purchasable.
                if (MembershipManager.instance.isTest()) {
                    text = "InApp Error";
                } else if (bundle.getProduct().isSubscribed()) {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribed);
                } else {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.notPurchasable);
                }
            } else {
                // Resolved in two steps. An empty price string counts as not purchasable. A null
                // detail stays null here, and the check below turns it into DETAIL_ERROR or not
                // purchasable.
                SkuDetail detail = bundle.getProduct().getSaleDetail();
                String priceText;
                if (detail == null) {
                    priceText = null;
                } else if (detail.getPrice().length() > 0) {
                    priceText = getPriceText(bundle.getProduct(), detail);
                } else if (MembershipManager.instance.isTest()) {
                    priceText = "Price Null";
                } else {
                    priceText = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.notPurchasable);
                }
                if (priceText == null) {
                    if (MembershipManager.instance.isTest()) {
                        priceText = "DETAIL_ERROR";
                    } else {
                        priceText = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.notPurchasable);
                    }
                }
                text = priceText;
            }
            SalePriceTextView.this.setText(text);
        }

        /**
         * Same order as the NC item text, except pending plan changes join their store's group.
         * Missing data falls back to unknown price rather than not purchasable, and subscribed
         * products use the bound-subscription text.
         */
        private void setTotalSubsText(ProductState.InteractiveItem bundle) {
            String text;
            if (bundle.getProduct().isSubscribedFromOtherStores() || bundle.getProduct().isReadyForDownUpGradeFromOtherStore()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribedOtherStore);
            } else if (bundle.getProduct().isScheduledSale() || bundle.getProduct().isReadyForDownUpGrade()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.scheduledSale);
            } else if (bundle.getProduct().getInApp() == null) {
                if (MembershipManager.instance.isTest()) {
                    text = "InApp Error";
                } else if (bundle.getProduct().isSubscribed()) {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.boundSubscribed);
                } else {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                }
            } else {
                SkuDetail detail = bundle.getProduct().getSaleDetail();
                String price;
                if (detail == null) {
                    price = null;
                } else if (detail.getPrice().length() > 0) {
                    price = getPriceText(bundle.getProduct(), detail);
                } else if (MembershipManager.instance.isTest()) {
                    price = "Price Null";
                } else {
                    price = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                }
                // A null price can only come from a missing sale detail; it becomes getErrorText,
                // i.e. DETAIL_ERROR in test mode or unknown price.
                text = price != null ? price : getErrorText();
            }
            SalePriceTextView.this.setText(text);
        }

        /**
         * Type strings are compared with each enum value's string, and a type that matches neither
         * leaves the current style untouched.
         */
        void bindStyle(ProductState.InteractiveItem bundle) {
            String type = bundle.getProduct().getType();
            if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                applyInteractiveStyle(bundle);
            } else if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                applyTotalSubsStyle(bundle);
            }
        }

        /**
         * Uses the same type dispatch as bindStyle, so a product type handled by one is also
         * handled by the other.
         */
        void bindText(ProductState.InteractiveItem bundle) {
            String type = bundle.getProduct().getType();
            if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                setNcItemText(bundle);
            } else if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                setTotalSubsText(bundle);
            }
        }
    }

    private final class PtvPriceBinder {
        /**
         * Style for Ptv total subscriptions; && binds tighter than ||. When logged in, a scheduled
         * sale or pending upgrade highlights, as does having no subscription or pending change on
         * any store; e.g. subscribed on another store with nothing scheduled gives normal. When
         * logged out, only an unscheduled, non-upgrading subscription gets normal.
         */
        private void applyPtvStyle(ProductState.PtvItem bundle) {
            Product.Ptv product = bundle.getProduct();
            boolean highlight;
            if (bundle.isLoggedIn()) {
                highlight = product.isScheduledSale() || product.isReadyForDownUpGrade()
                        || !product.isReadyForDownUpGrade() && !product.isReadyForDownUpGradeFromOtherStore()
                        && !product.isSubscribedFromOtherStores() && !product.isSubscribed();
            } else {
                highlight = product.isScheduledSale() || product.isReadyForDownUpGrade()
                        || !product.isSubscribed();
            }
            if (highlight) {
                applyHighlightStyle();
            } else {
                applyNormalStyle();
            }
        }

        /**
         * Normal style needs nothing scheduled, plus one of these: auto-renewing,
         * subscribed on another store, or upgradable. Every other case is highlighted.
         */
        private void applyPtvSubsStyle(ProductState.PtvItem bundle) {
            Product.Ptv product = bundle.getProduct();
            if (!product.isScheduledSale() && !product.isReadyForDownUpGrade()) {
                if (product.isSubscribed() || product.isSubscribedFromOtherStores()
                        || product.isReadyForDownUpGrade() || product.isReadyForDownUpGradeFromOtherStore()) {
                    applyNormalStyle();
                    return;
                }
            }
            applyHighlightStyle();
        }

        /**
         * Returns a string resource id rather than text: bound subscribed for subscribed products,
         * otherwise unknown price.
         */
        private int getPtvTextRes(ProductState.PtvItem bundle) {
            if (bundle.getProduct().isSubscribed() || bundle.getProduct().isSubscribed()) {
                return MembershipResources.DialogStrings.boundSubscribed;
            } else {
                return MembershipResources.DialogStrings.unknownPrice;
            }
        }

        /**
         * Only Google details are supported; any other SkuDetail throws NotImplementedError. A
         * detail is valid only when both its price and its period are non-empty; e.g. a price with
         * a null period gives false.
         */
        private boolean isValidGoogleDetail(SkuDetail detail) {
            if (!(detail instanceof SkuDetail.Google)) {
                throw new NotImplementedError();
            }
            if (detail.getPrice().length() > 0) {
                String period = ((SkuDetail.Google) detail).getSubscriptionPeriod();
                return period != null && period.length() != 0;
            }
            return false;
        }

        void bindStyle(ProductState.PtvItem bundle) {
            Product.Ptv ptv = bundle.getProduct();
            if (ptv.isTotalSubs()) {
                applyPtvStyle(bundle);
            } else if (ptv.isPtvSubs()) {
                applyPtvSubsStyle(bundle);
            }
        }

        /**
         * Priority: other-store subscription or other-store upgrade, then scheduled sale, then
         * missing InApp or sale detail (status text), then the formatted price. An own-store
         * pending upgrade does not change the text here, only the style.
         */
        void bindText(ProductState.PtvItem bundle) {
            Product.Ptv ptv = bundle.getProduct();
            int stringRes;
            if (ptv.isSubscribedFromOtherStores() || ptv.isReadyForDownUpGradeFromOtherStore()) {
                stringRes = MembershipResources.DialogStrings.subscribedOtherStore;
            } else if (ptv.isScheduledSale()) {
                stringRes = MembershipResources.DialogStrings.scheduledSale;
            } else if (ptv.getInApp() == null || ptv.getSaleDetail() == null) {
                stringRes = getPtvTextRes(bundle);
            } else {
                SkuDetail detail = bundle.getProduct().getSaleDetail();
                String priceText;
                if (detail == null) {
                    priceText = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                } else if (isValidGoogleDetail(detail)) {
                    if (!(detail instanceof SkuDetail.Google)) {
                        throw new NotImplementedError();
                    }
                    SkuDetail.Google google = (SkuDetail.Google) detail;
                    if (google.getSubscriptionPeriod() == null) {
                        return;
                    }
                    SkuDetail.Google.SubscriptionPeriod period = SkuDetail.Google.SubscriptionPeriod.valueOf(google.getSubscriptionPeriod());
                    // Formats as "price / label", with the label localized through the language
                    // code captured at construction.
                    priceText = google.getPrice() + " / " + period.getLabel(getContext(), languageCode);
                } else {
                    // A detail that fails validation shows the same status text as missing data:
                    // bound subscribed or unknown price.
                    priceText = ViewExtensionsKt.getStringRes(getContext(), getPtvTextRes(bundle));
                }
                SalePriceTextView.this.setText(priceText);
                return;
            }
            SalePriceTextView.this.setText(ViewExtensionsKt.getStringRes(getContext(), stringRes));
        }
    }
}
