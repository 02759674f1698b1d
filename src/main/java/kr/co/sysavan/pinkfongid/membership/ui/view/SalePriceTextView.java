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

/**
 * Price label for a membership product. setProduct picks both the text and the highlight or normal
 * style from the product's purchase state.
 */
public final class SalePriceTextView extends AppCompatTextView {
    /**
     * Read once when the view is constructed, so period names keep this language even if the
     * locale changes later.
     */
    private final String languageCode = Locale.getDefault().getLanguage();

    public SalePriceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SalePriceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colour and background are always set together, so neither style can leave half of the other
     * behind.
     */
    private void applyHighlightStyle() {
        setTextColor(ContextCompat.c(getContext(), MembershipResources.Color.textHighlight));
        setBackgroundResource(MembershipResources.integer.highlightBackground);
    }

    private void applyNormalStyle() {
        setTextColor(ContextCompat.c(getContext(), MembershipResources.Color.textNormal));
        setBackgroundResource(MembershipResources.integer.normalBackground);
    }

    /**
     * Binders hold no state and are made fresh on each call, so a repeat call rebinds fully. Any
     * other ProductState subtype leaves the current text and style untouched.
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
         * In test mode a raw marker replaces the localized fallback, so missing data stands out.
         */
        private String getErrorText() {
            if (MembershipManager.instance.isTest()) {
                return "DETAIL_ERROR";
            } else {
                return ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
            }
        }

        /**
         * A product that is neither in-app nor subscription gets the error text. Only the exact
         * P1M or P1Y values add a suffix, e.g. a price of "$4.99" with P1M gives "$4.99 / "
         * followed by the localized name.
         */
        private String getAmazonPriceText(Product.Interactive calculateDiscount, SkuDetail.Amazon detail) {
            if (calculateDiscount.isInAppType()) {
                return detail.getPrice();
            } else if (calculateDiscount.isSubsType()) {
                // An unrecognised period leaves only the price
                String periodText;
                SkuDetail.Amazon.SubscriptionPeriod period;
                if (Objects.equals(SkuDetail.Amazon.SubscriptionPeriod.P1M.getValue(), calculateDiscount.getPeriod())) {
                    period = SkuDetail.Amazon.SubscriptionPeriod.P1M;
                } else if (Objects.equals(SkuDetail.Amazon.SubscriptionPeriod.P1Y.getValue(), calculateDiscount.getPeriod())) {
                    period = SkuDetail.Amazon.SubscriptionPeriod.P1Y;
                } else {
                    period = null;
                }
                if (period == null) {
                    periodText = "";
                } else {
                    periodText = " / " + period.getLocalizedName(getContext(), languageCode);
                }
                return detail.getPrice() + periodText;
            } else {
                return getErrorText();
            }
        }

        /**
         * Only Google and Amazon details are handled. Any other SkuDetail subtype throws.
         */
        private String getPriceText(Product.Interactive calculateDiscount, SkuDetail detail) {
            if (detail instanceof SkuDetail.Google) {
                return getGooglePriceText((SkuDetail.Google) detail);
            } else if (detail instanceof SkuDetail.Amazon) {
                return getAmazonPriceText(calculateDiscount, (SkuDetail.Amazon) detail);
            }
            throw new NoWhenBranchMatchedException();
        }

        /**
         * The detail type is compared against the string values of InApp.GoogleType. In-app shows
         * the bare price, and a subscription appends its period.
         */
        private String getGooglePriceText(SkuDetail.Google detail) {
            String type = detail.getType();
            if (Objects.equals(type, InApp.GoogleType.InApp.getValue())) {
                return String.valueOf(detail.getPrice());
            } else if (Objects.equals(type, InApp.GoogleType.Subs.getValue())) {
                if (detail.getSubscriptionPeriod() == null) {
                    if (MembershipManager.instance.isTest()) {
                        return "Period Null";
                    } else {
                        return ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                    }
                }
                // valueOf throws IllegalArgumentException unless the period string exactly matches
                // a SubscriptionPeriod constant name. Only null is screened above.
                SkuDetail.Google.SubscriptionPeriod period = SkuDetail.Google.SubscriptionPeriod.valueOf(detail.getSubscriptionPeriod());
                String periodText = "/ " + period.getLocalizedName(getContext(), languageCode);
                // Gives the same shape as the Amazon path, e.g. "$4.99 / " plus the period name.
                return detail.getPrice() + " " + periodText;
            } else {
                return getErrorText();
            }
        }

        /**
         * Logged in, normal style needs purchased, no sale scheduled and not subscribed. Logged
         * out, it needs purchased and no sale scheduled. Every other case is highlighted.
         */
        private void applyInteractiveStyle(ProductState.InteractiveItem bundle) {
            Product.Interactive calculateDiscount = bundle.calculateDiscount();
            if (bundle.isLoggedIn()) {
                if (calculateDiscount.isPurchased() && !calculateDiscount.isSaleScheduled() && !calculateDiscount.isSubscribed()) {
                    if (!calculateDiscount.isPurchased() && !calculateDiscount.isSubscribedOnOtherStore()) {
                        return;
                    }
                    applyNormalStyle();
                    return;
                }
            } else if (calculateDiscount.isPurchased() && !calculateDiscount.isSaleScheduled()) {
                if (!calculateDiscount.isPurchased()) {
                    return;
                }
                applyNormalStyle();
                return;
            }
            applyHighlightStyle();
        }

        /**
         * Any other-store subscription or upgrade path gives normal style, whatever is scheduled.
         * Otherwise, with no sale, renewal or cancellation pending, a purchased product is normal
         * and an unpurchased one is highlighted. Anything pending is highlighted.
         */
        private void applyTotalSubsStyle(ProductState.InteractiveItem bundle) {
            Product.Interactive calculateDiscount = bundle.calculateDiscount();
            if (calculateDiscount.isSubscribedOnOtherStore() | calculateDiscount.isUpgradable() | calculateDiscount.isUpgradableOnOtherStore()) {
                applyNormalStyle();
                return;
            }
            if (!calculateDiscount.isSaleScheduled() && !calculateDiscount.isRenewalScheduled() && !calculateDiscount.isCancelled()) {
                if (calculateDiscount.isPurchased()) {
                    applyNormalStyle();
                } else {
                    applyHighlightStyle();
                }
                return;
            }
            applyHighlightStyle();
        }

        /**
         * Checks run in priority order: other-store subscription, scheduled sale, missing InApp,
         * then the sale price. Missing or empty price data falls back to notPurchasable, or to a
         * test marker in test mode.
         */
        private void setNcItemText(ProductState.InteractiveItem bundle) {
            String text;
            if (bundle.calculateDiscount().isSubscribedOnOtherStore()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribedOtherStore);
            } else if (bundle.calculateDiscount().isSaleScheduled()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.scheduledSale);
            } else if (bundle.calculateDiscount().getInApp() == null) {
                if (MembershipManager.instance.isTest()) {
                    text = "InApp Error";
                } else if (bundle.calculateDiscount().isPurchased()) {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribed);
                } else {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.notPurchasable);
                }
            } else {
                SkuDetail detail = bundle.calculateDiscount().getSaleDetail();
                String priceText;
                if (detail == null) {
                    priceText = null;
                } else if (detail.getPrice().length() > 0) {
                    priceText = getPriceText(bundle.calculateDiscount(), detail);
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
         * Same order as the NcItem text, but other-store upgrades and scheduled renewals also
         * count. Fallbacks here use unknownPrice and boundSubscribed instead.
         */
        private void setTotalSubsText(ProductState.InteractiveItem bundle) {
            String text;
            if (bundle.calculateDiscount().isSubscribedOnOtherStore() || bundle.calculateDiscount().isUpgradableOnOtherStore()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.subscribedOtherStore);
            } else if (bundle.calculateDiscount().isSaleScheduled() || bundle.calculateDiscount().isRenewalScheduled()) {
                text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.scheduledSale);
            } else if (bundle.calculateDiscount().getInApp() == null) {
                if (MembershipManager.instance.isTest()) {
                    text = "InApp Error";
                } else if (bundle.calculateDiscount().isPurchased()) {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.boundSubscribed);
                } else {
                    text = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                }
            } else {
                SkuDetail detail = bundle.calculateDiscount().getSaleDetail();
                String price;
                if (detail == null) {
                    price = null;
                } else if (detail.getPrice().length() > 0) {
                    price = getPriceText(bundle.calculateDiscount(), detail);
                } else if (MembershipManager.instance.isTest()) {
                    price = "Price Null";
                } else {
                    price = ViewExtensionsKt.getStringRes(getContext(), MembershipResources.DialogStrings.unknownPrice);
                }
                // price is null only when there is no sale detail.
                text = price != null ? price : getErrorText();
            }
            SalePriceTextView.this.setText(text);
        }

        /**
         * Types other than NcItem and TotalSubs leave the current style as it is.
         */
        void bindStyle(ProductState.InteractiveItem bundle) {
            String type = bundle.calculateDiscount().getType();
            if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                applyInteractiveStyle(bundle);
            } else if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                applyTotalSubsStyle(bundle);
            }
        }

        /**
         * Types other than NcItem and TotalSubs leave the current text as it is.
         */
        void bindText(ProductState.InteractiveItem bundle) {
            String type = bundle.calculateDiscount().getType();
            if (Objects.equals(type, Product.Interactive.Type.NcItem.getValue())) {
                setNcItemText(bundle);
            } else if (Objects.equals(type, Product.Interactive.Type.TotalSubs.getValue())) {
                setTotalSubsText(bundle);
            }
        }
    }

    private final class PtvPriceBinder {
        /**
         * && binds tighter than ||. So when logged in, the chain of negations is one alternative:
         * highlight when nothing is subscribed, upgradable or held on another store. Logged out,
         * only the product's own subscription flag matters.
         */
        private void applyPtvStyle(ProductState.PtvItem bundle) {
            Product.Ptv calculateDiscount = bundle.calculateDiscount();
            boolean highlight;
            if (bundle.isLoggedIn()) {
                highlight = calculateDiscount.isSaleScheduled() || calculateDiscount.isRenewalScheduled()
                        || !calculateDiscount.isUpgradable() && !calculateDiscount.isUpgradableOnOtherStore()
                        && !calculateDiscount.isSubscribedOnOtherStore() && !calculateDiscount.isSubscribed();
            } else {
                highlight = calculateDiscount.isSaleScheduled() || calculateDiscount.isRenewalScheduled()
                        || !calculateDiscount.isSubscribed();
            }
            if (highlight) {
                applyHighlightStyle();
            } else {
                applyNormalStyle();
            }
        }

        /**
         * Normal style needs nothing scheduled or cancelled, plus one of these: auto-renewing,
         * subscribed on another store, or upgradable. Every other case is highlighted.
         */
        private void applyPtvSubsStyle(ProductState.PtvItem bundle) {
            Product.Ptv calculateDiscount = bundle.calculateDiscount();
            if (!calculateDiscount.isSaleScheduled() && !calculateDiscount.isRenewalScheduled() && !calculateDiscount.isCancelled()) {
                if (calculateDiscount.isAutoRenewing() || calculateDiscount.isSubscribedOnOtherStore()
                        || calculateDiscount.isUpgradable() || calculateDiscount.isUpgradableOnOtherStore()) {
                    applyNormalStyle();
                    return;
                }
            }
            applyHighlightStyle();
        }

        /**
         * Text used when no usable price is available.
         */
        private int getPtvTextRes(ProductState.PtvItem bundle) {
            if (bundle.calculateDiscount().isSubscribed() || bundle.calculateDiscount().isAutoRenewing()) {
                return MembershipResources.DialogStrings.boundSubscribed;
            } else {
                return MembershipResources.DialogStrings.unknownPrice;
            }
        }

        /**
         * Only Google details are supported, and any other subtype throws NotImplementedError. A
         * detail is valid only with a non-empty price and a non-empty period.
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
            Product.Ptv ptv = bundle.calculateDiscount();
            if (ptv.isInAppType()) {
                applyPtvStyle(bundle);
            } else if (ptv.isSubsType()) {
                applyPtvSubsStyle(bundle);
            }
        }

        /**
         * Priority order: other-store subscription or upgrade, then scheduled sale, then missing
         * InApp or sale detail. After those comes the formatted price.
         */
        void bindText(ProductState.PtvItem bundle) {
            Product.Ptv ptv = bundle.calculateDiscount();
            int stringRes;
            if (ptv.isSubscribedOnOtherStore() || ptv.isUpgradableOnOtherStore()) {
                stringRes = MembershipResources.DialogStrings.subscribedOtherStore;
            } else if (ptv.isSaleScheduled()) {
                stringRes = MembershipResources.DialogStrings.scheduledSale;
            } else if (ptv.getInApp() == null || ptv.getSaleDetail() == null) {
                stringRes = getPtvTextRes(bundle);
            } else {
                SkuDetail detail = bundle.calculateDiscount().getSaleDetail();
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
                    // Throws if the period string is not an exact SubscriptionPeriod constant
                    // name.
                    SkuDetail.Google.SubscriptionPeriod period = SkuDetail.Google.SubscriptionPeriod.valueOf(google.getSubscriptionPeriod());
                    priceText = google.getPrice() + " / " + period.getLocalizedName(getContext(), languageCode);
                } else {
                    priceText = ViewExtensionsKt.getStringRes(getContext(), getPtvTextRes(bundle));
                }
                SalePriceTextView.this.setText(priceText);
                return;
            }
            SalePriceTextView.this.setText(ViewExtensionsKt.getStringRes(getContext(), stringRes));
        }
    }
}
