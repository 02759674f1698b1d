/*
 * Gathers the membership screens' resource ids into nested groups of int constants, each copying
 * an R field under a shorter name. Callers pass them to the normal resource lookups, for example a
 * DialogStrings id to Context.getString.
 */
package kr.co.sysavan.pinkfongid.membership;

/**
 * The resources the membership screens read, under the names their callers use.
 */
public final class MembershipResources {
    /**
     * Never instantiated; only the static constants are used.
     */
    private MembershipResources() {
    }

    public static final class LayoutConstants {
        /**
         * A layout id, for setContentView or inflating.
         */
        public static final int productLayout = R.layout.activity_membership_product;
    }

    public static final class ViewIds {
        /**
         * Ids for findViewById after a layout is set; an id missing from the current view tree
         * finds null.
         */
        public static final int progress = R.id.progress;
        public static final int fragmentContainer = R.id.fragmentContainer;
    }

    public static final class DialogStrings {
        /**
         * String resource ids, in name order except month and year at the end. Turn them into text
         * with getString before showing them.
         */
        public static final int amazonBillingFailed = R.string.membership_amazon_billing_failed;
        public static final int billingUnavailable = R.string.membership_billing_unavailable;
        public static final int boundSubscribed = R.string.membership_bound_subscribed;
        public static final int invalidItem = R.string.membership_invalid_item;
        public static final int noOwnedItems = R.string.membership_no_owned_items;
        public static final int noProduct = R.string.membership_no_product;
        public static final int notPurchasable = R.string.membership_not_purchasable;
        public static final int ownedItemsFound = R.string.membership_owned_items_found;
        public static final int purchaseError = R.string.membership_purchase_error;
        public static final int purchaseUnavailable = R.string.membership_purchase_unavailable;
        public static final int retryFailed = R.string.membership_retry_failed;
        public static final int scheduledSale = R.string.membership_scheduled_sale;
        public static final int selectionUnavailable = R.string.membership_selection_unavailable;
        public static final int subscribed = R.string.membership_subscribed;
        public static final int subscribedOtherStore = R.string.membership_subscribed_other_store;
        public static final int syncComplete = R.string.membership_sync_complete;
        public static final int syncFailed = R.string.membership_sync_failed;
        public static final int unknownPrice = R.string.membership_unknown_price;
        public static final int month = R.string.membership_month;
        public static final int year = R.string.membership_year;
    }

    public static final class Color {
        /**
         * Color resource ids, not color values. Resolve them, for example with
         * ContextCompat.getColor, before passing them where a color int is expected.
         */
        public static final int textHighlight = R.color.membership_text_highlight;
        public static final int textNormal = R.color.membership_text_normal;
    }

    public static final class Drawable {
        /**
         * Drawable resource ids, for setBackgroundResource or setImageResource rather than as
         * Drawable objects.
         */
        public static final int highlightBackground = R.drawable.membership_price_highlight;
        public static final int normalBackground = R.drawable.membership_price_normal;
        public static final int iconNcOwned = R.drawable.membership_icon_nc_owned;
        public static final int iconSubscribed = R.drawable.membership_icon_subscribed;
        public static final int iconUpgrade = R.drawable.membership_icon_upgrade;
    }

    public static final class Dimen {
        /**
         * A dimension id; Resources.getDimension turns it into pixels for the current screen
         * density.
         */
        public static final int cornerRadius = R.dimen.product_corner_radius;
    }
}
