/*
 * Models product entries that Gson fills from JSON with snake_case keys: an abstract Product that
 * only its nested Ptv and Interactive classes can extend, plus a Badge enum. Each subclass keeps
 * the server's purchase status as a raw string and answers one boolean question per known status
 * by comparing it with the string held by a nested enum constant. Subscription helpers combine the
 * is_subscribed flag, the is_binding_by_current_pid flag and the type string. The two SkuDetail
 * fields are transient, so Gson leaves them null until setOriginalDetail and setSaleDetail are
 * called. Ptv compares instances by every field, while Interactive compares only by product id.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.common.ViewExtensionsKt;

/**
 * Callers can treat a Ptv and an Interactive the same way through these accessors; the status
 * predicates, showPurchaseStatusToast and the id getters exist only on the subclasses.
 */
public abstract class Product {

    /**
     * A private constructor means only classes nested in this file can extend Product, so Ptv and
     * Interactive are its only subclasses.
     */
    private Product() {
    }

    public abstract String getTitle();

    public abstract ImageUrl getThumbnail();

    public abstract InApp getInApp();

    /**
     * The server supplies two InApp values per product, from the inapp and original_price_inapp
     * keys, so a list price and a charged price can be shown side by side.
     */
    public abstract InApp getOriginalPriceInApp();

    public abstract String getBadge();

    /**
     * The SkuDetail setters and getters work on transient fields that JSON parsing never fills, so
     * the details stay null until something calls these setters after parsing.
     */
    public abstract void setOriginalDetail(SkuDetail originalDetail);

    public abstract void setSaleDetail(SkuDetail saleDetail);

    public abstract SkuDetail getOriginalDetail();

    public abstract SkuDetail getSaleDetail();

    /**
     * In both subclasses this is true only when the is_subscribed flag is true and the type string
     * is exactly total-subs.
     */
    public abstract boolean isSubscribedTotalSubs();

    /**
     * The unbound and bound variants split the subscribed total-subs case on
     * is_binding_by_current_pid. For each product at most one of the two can be true, and when
     * isSubscribedTotalSubs is true exactly one of them is.
     */
    public abstract boolean isSubscribedUnboundTotalSubs();

    public abstract boolean isSubscribedBoundTotalSubs();

    /**
     * A marker interface with no methods, so every PurchasableStatus and UnPurchasableStatus enum
     * in both subclasses can be passed around as one type.
     */
    public interface PurchaseStatus {
    }

    /**
     * Gson fills each field below from the JSON key in its SerializedName annotation. The Expose
     * annotation only affects a Gson instance built to require it; without such a Gson, the
     * transient modifier is what keeps the SkuDetail pair out of parsing.
     */
    public static final class Ptv extends Product {
        @Expose
        @SerializedName("display_id")
        private String displayId;
        @Expose
        @SerializedName("product_id")
        private String productId;
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("level")
        private String level;
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("owned_item")
        private OwnedItem ownedItem;
        /**
         * Holds the number from latest_update_date as a long; any unit or epoch is whatever the
         * server sends, because nothing here converts it.
         */
        @Expose
        @SerializedName("latest_update_date")
        private long latestUpdate;
        @Expose
        @SerializedName("badge")
        private String badge;
        @Expose
        @SerializedName("thumbnail")
        private ImageUrl thumbnail;
        /**
         * Filled from the purchasable key on its own; none of the status predicates below read
         * this flag.
         */
        @Expose
        @SerializedName("purchasable")
        private boolean isPurchasable;
        /**
         * The raw status string that every is... status predicate tests. It may be null, and then
         * every predicate returns false because Intrinsics.areEqual(null, "x") is false.
         */
        @Expose
        @SerializedName("purchase_status")
        private String purchaseStatus;
        @Expose
        @SerializedName("inapp")
        private InApp inApp;
        @Expose
        @SerializedName("original_price_inapp")
        private InApp originalPriceInApp;
        @Expose
        @SerializedName("seq")
        private int sequence;
        @Expose
        @SerializedName("is_subscribed")
        private boolean isSubscribed;
        @Expose
        @SerializedName("type")
        private String type;
        /**
         * When true, the product's subscription is treated as bound to the current id. The bound
         * and unbound helpers below split on this flag.
         */
        @Expose
        @SerializedName("is_binding_by_current_pid")
        private boolean isBindingCurrentId;

        /**
         * Transient, so parsing skips it. It is still part of equals, hashCode and toString, so
         * two parses of the same JSON compare equal only while both details match.
         */
        private transient SkuDetail originalDetail;

        private transient SkuDetail saleDetail;

        /**
         * Maps the type JSON string to a kind. For a Ptv, isPtvSubs checks for subs and
         * isTotalSubs checks for total-subs. Any other string makes both false.
         */
        public enum Type {
            PtvSubs("subs"), TotalSubs("total-subs");

            private final String value;

            Type(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        /**
         * These statuses belong to the purchasable group. Several appear in
         * showPurchaseStatusToast, and DifferentMarket and DuplicateSubscribe share the outer
         * check there.
         */
        public enum PurchasableStatus implements PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase");

            private final String value;

            PurchasableStatus(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        /**
         * These statuses belong to the not-purchasable group. Each value string is unique within
         * Ptv, so a given purchaseStatus matches at most one constant across both Ptv enums.
         */
        public enum UnPurchasableStatus implements PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed");
            private final String value;

            UnPurchasableStatus(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        /**
         * Each predicate below compares the raw string exactly, so case or spacing differences
         * from the server make it false. Example: purchaseStatus
         * "duplicated_purchase_different_market" makes this true and every other status predicate
         * false.
         */
        public final boolean isDifferentMarket() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.DifferentMarket.getValue());
        }

        public final boolean isScheduledSale() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ScheduledSale.getValue());
        }

        public final boolean isReadyForDownUpGrade() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ReadyForDownUpGrade.getValue());
        }

        public final boolean isSubscribedFromOtherStores() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedFromOtherStores.getValue());
        }

        public final boolean isReadyForDownUpGradeFromOtherStore() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.getValue());
        }

        public final boolean isDuplicateSubscribe() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.DuplicateSubscribe.getValue());
        }

        public final boolean isNotSupportedCountry() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.NotSupportedCountry.getValue());
        }

        public final boolean isRequireLoginWhenPurchaseTotalSubs() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.getValue());
        }

        public final boolean isSubscribedTotalSubsByOtherPidAndRequireLogin() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue());
        }

        public final boolean isSubscribedTotalSubsByOtherPid() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
        }

        public final boolean isSubscribedTotalSubsByCurrentPidButCanPurchase() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.getValue());
        }

        public final boolean isSubscribedPtvSubsByOtherPidAndRequireLogin() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.getValue());
        }

        public final boolean isSubscribedPtvSubsByOtherPid() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedPtvSubsByOtherPid.getValue());
        }

        public final boolean isAlreadySubsSubscribed() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.AlreadySubsSubscribed.getValue());
        }

        /**
         * The & operator evaluates all its operands, but each is a plain getter, so the result
         * equals the && form. Example: isSubscribed true and type "subs" gives true, and type
         * "total-subs" gives false.
         */
        public final boolean isSubscribedPtvSubs() {
            return isSubscribed() & isPtvSubs();
        }

        /**
         * Needs all three: subscribed, not bound to the current id, and type subs. With
         * is_binding_by_current_pid true, this is false and isBoundSubscribedPtvSubs is true
         * instead.
         */
        public final boolean isUnboundSubscribedPtvSubs() {
            return isSubscribed() & !isBindingCurrentId() & isPtvSubs();
        }

        public final boolean isBoundSubscribedPtvSubs() {
            return isSubscribed() & isBindingCurrentId() & isPtvSubs();
        }

        /**
         * A null type compares unequal to both constants, so isTotalSubs and isPtvSubs are both
         * false for it.
         */
        public final boolean isTotalSubs() {
            return Intrinsics.areEqual(getType(), Type.TotalSubs.getValue());
        }

        public final boolean isPtvSubs() {
            return Intrinsics.areEqual(getType(), Type.PtvSubs.getValue());
        }


        @Override
        public String getTitle() {
            return this.title;
        }

        // Test builds only: shows which purchase status popup applies.
        public final void showPurchaseStatusToast(Context context) {
            // Does nothing unless MembershipManager.instance.isTest() returns true, so release
            // builds never show this toast.
            if (!MembershipManager.instance.isTest()) {
                return;
            }

            // The outer test picks "[J]" for either DifferentMarket or DuplicateSubscribe.
            // Otherwise the chain tries each remaining status in turn. The value strings are
            // distinct, so at most one branch can match and the order does not change the label. A
            // null or unknown status falls through to "[???]". Example: "scheduled_for_sale"
            // reaches the second test and shows "[L] 팝업".
            ViewExtensionsKt.showToast(context,
                    !isDifferentMarket() && !isDuplicateSubscribe() ?
                            isRequireLoginWhenPurchaseTotalSubs() ? "[W-1] 팝업"
                                    : isScheduledSale() ? "[L] 팝업"
                                    : isReadyForDownUpGrade() ? "[H] 팝업"
                                    : isReadyForDownUpGradeFromOtherStore() ? "[K] 팝업"
                                    : isSubscribedFromOtherStores() ? "[G] 팝업"
                                    : isNotSupportedCountry() ? "[A] 팝업"
                                    : isSubscribedTotalSubsByOtherPidAndRequireLogin() ? "[Z] 팝업"
                                    : isSubscribedTotalSubsByOtherPid() ? "[C-2] 팝업"
                                    : isSubscribedTotalSubsByCurrentPidButCanPurchase() ? "[D] 팝업"
                                    : isSubscribedPtvSubsByOtherPidAndRequireLogin() ? "[Z-3] 팝업"
                                    : isSubscribedPtvSubsByOtherPid() ? "[Z-2] 팝업"
                                    : isAlreadySubsSubscribed() ? "[E] 팝업" : "[???] 팝업" : "[J] 팝업");
        }

        @Override
        public String getBadge() {
            return this.badge;
        }

        @Override
        public ImageUrl getThumbnail() {
            return this.thumbnail;
        }

        /**
         * Returns the raw string as parsed or as last set; it is not converted to a PurchaseStatus
         * enum.
         */
        public String getPurchaseStatus() {
            return this.purchaseStatus;
        }

        @Override
        public InApp getInApp() {
            return this.inApp;
        }

        @Override
        public InApp getOriginalPriceInApp() {
            return this.originalPriceInApp;
        }

        /**
         * Changes the result of every status predicate and of showPurchaseStatusToast right away,
         * and also changes equals and hashCode for this instance.
         */
        public void setPurchaseStatus(String purchaseStatus) {
            this.purchaseStatus = purchaseStatus;
        }

        /**
         * Most likely set after parsing, because the transient field is never filled from JSON.
         */
        @Override
        public void setOriginalDetail(SkuDetail originalDetail) {
            this.originalDetail = originalDetail;
        }

        @Override
        public void setSaleDetail(SkuDetail saleDetail) {
            this.saleDetail = saleDetail;
        }

        @Override
        public SkuDetail getOriginalDetail() {
            return this.originalDetail;
        }

        @Override
        public SkuDetail getSaleDetail() {
            return this.saleDetail;
        }


        /**
         * Same rule as isSubscribedPtvSubs, but with the total-subs type. Example: isSubscribed
         * true and type "total-subs" gives true.
         */
        @Override
        public boolean isSubscribedTotalSubs() {
            return isSubscribed() & isTotalSubs();
        }

        @Override
        public boolean isSubscribedUnboundTotalSubs() {
            return isSubscribed() & !isBindingCurrentId() & isTotalSubs();
        }

        @Override
        public boolean isSubscribedBoundTotalSubs() {
            return isSubscribed() & isBindingCurrentId() & isTotalSubs();
        }

        public String getDisplayId() {
            return this.displayId;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getStatus() {
            return this.status;
        }

        public OwnedItem getOwnedItem() {
            return this.ownedItem;
        }

        public long getLatestUpdate() {
            return this.latestUpdate;
        }

        public boolean isPurchasable() {
            return this.isPurchasable;
        }

        public int getSequence() {
            return this.sequence;
        }

        public boolean isSubscribed() {
            return this.isSubscribed;
        }

        public String getType() {
            return this.type;
        }

        public boolean isBindingCurrentId() {
            return this.isBindingCurrentId;
        }

        /**
         * Prints level, which has no getter, and both SkuDetail fields next to the parsed fields;
         * the details show as null until their setters run.
         */
        @Override
        public String toString() {
            return "Ptv(displayId=" + getDisplayId() + ", productId=" + getProductId() + ", status=" + getStatus() + ", level=" + this.level + ", title=" + getTitle() + ", ownedItem=" + getOwnedItem() + ", latestUpdate=" + getLatestUpdate() + ", badge=" + getBadge() + ", thumbnail=" + getThumbnail() + ", isPurchasable=" + isPurchasable() + ", purchaseStatus=" + getPurchaseStatus() + ", inApp=" + getInApp() + ", originalPriceInApp=" + getOriginalPriceInApp() + ", sequence=" + getSequence() + ", isSubscribed=" + isSubscribed() + ", type=" + getType() + ", isBindingCurrentId=" + isBindingCurrentId() + ", originalDetail=" + getOriginalDetail() + ", saleDetail=" + getSaleDetail() + ")";
        }

        /**
         * Every field, including the transient SkuDetail pair and the mutable purchaseStatus,
         * feeds both this hash and equals. Calling setPurchaseStatus, setOriginalDetail or
         * setSaleDetail therefore changes identity, so an instance must not be mutated while it is
         * a key in a HashMap or a member of a HashSet. displayId and productId are dereferenced
         * without a null check, so hashing expects both to be present. Every other reference
         * hashes as 0 when it is null.
         */
        @Override
        public int hashCode() {
            // Builds the hash as a base-31 polynomial: each step multiplies the total so far by 31
            // and adds the next field's hash. Example with two fields: displayId hash 2 and
            // productId hash 5 give 2*31+5 = 67 before the next step.
            return (((((((((((((((((getDisplayId().hashCode() * 31
                    + getProductId().hashCode()) * 31
                    + Objects.hashCode(getStatus())) * 31
                    + Objects.hashCode(this.level)) * 31
                    + Objects.hashCode(getTitle())) * 31
                    + (getOwnedItem() == null ? 0 : getOwnedItem().hashCode())) * 31
                    + Long.hashCode(getLatestUpdate())) * 31
                    + (getBadge() == null ? 0 : getBadge().hashCode())) * 31
                    + (getThumbnail() == null ? 0 : getThumbnail().hashCode())) * 31
                    + (isPurchasable() ? 1 : 0)) * 31
                    + (getPurchaseStatus() == null ? 0 : getPurchaseStatus().hashCode())) * 31
                    + (getInApp() == null ? 0 : getInApp().hashCode())) * 31
                    + (getOriginalPriceInApp() == null ? 0 : getOriginalPriceInApp().hashCode())) * 31
                    + getSequence()) * 31
                    + (isSubscribed() ? 1 : 0)) * 31
                    + Objects.hashCode(getType())) * 31
                    + (isBindingCurrentId() ? 1 : 0)) * 31
                    + (getOriginalDetail() == null ? 0 : getOriginalDetail().hashCode())) * 31
                    + (getSaleDetail() != null ? getSaleDetail().hashCode() : 0);
        }

        @Override
        public boolean equals(Object other) {
            // An identity match returns true at once; any non-Ptv, including an Interactive or
            // null, returns false through the instanceof test.
            if (this == other) {
                return true;
            } else if (!(other instanceof Ptv)) {
                return false;
            } else {
                Ptv other2 = (Ptv) other;
                // Fields are checked in declaration order, and the first mismatch returns false.
                // Intrinsics.areEqual treats two nulls as equal, so unlike hashCode, equals
                // accepts a null displayId or productId.
                if (!Intrinsics.areEqual(getDisplayId(), other2.getDisplayId())) {
                    return false;
                } else if (!Intrinsics.areEqual(getProductId(), other2.getProductId())) {
                    return false;
                } else if (!Intrinsics.areEqual(getStatus(), other2.getStatus())) {
                    return false;
                } else if (!Intrinsics.areEqual(this.level, other2.level)) {
                    return false;
                } else if (!Intrinsics.areEqual(getTitle(), other2.getTitle())) {
                    return false;
                } else if (!Intrinsics.areEqual(getOwnedItem(), other2.getOwnedItem())) {
                    // Primitive fields use != directly; the reference fields use their own equals
                    // through Intrinsics.areEqual.
                    return false;
                } else if (getLatestUpdate() != other2.getLatestUpdate()) {
                    return false;
                } else if (!Intrinsics.areEqual(getBadge(), other2.getBadge())) {
                    return false;
                } else if (!Intrinsics.areEqual(getThumbnail(), other2.getThumbnail())) {
                    return false;
                } else if (isPurchasable() != other2.isPurchasable()) {
                    return false;
                } else if (!Intrinsics.areEqual(getPurchaseStatus(), other2.getPurchaseStatus())) {
                    return false;
                } else if (!Intrinsics.areEqual(getInApp(), other2.getInApp())) {
                    return false;
                } else if (!Intrinsics.areEqual(getOriginalPriceInApp(), other2.getOriginalPriceInApp())) {
                    return false;
                } else if (getSequence() != other2.getSequence()) {
                    return false;
                } else if (isSubscribed() != other2.isSubscribed()) {
                    return false;
                } else if (!Intrinsics.areEqual(getType(), other2.getType())) {
                    return false;
                } else if (isBindingCurrentId() != other2.isBindingCurrentId()) {
                    return false;
                } else if (!Intrinsics.areEqual(getOriginalDetail(), other2.getOriginalDetail())) {
                    return false;
                } else if (!Intrinsics.areEqual(getSaleDetail(), other2.getSaleDetail())) {
                    return false;
                }
                return true;
            }
        }

        /**
         * A no-argument constructor that Gson can call when it creates the object before setting
         * fields by reflection.
         */
        protected Ptv() {
        }
    }


    /**
     * Same layout as Ptv, with the nc-item type in place of subs, an extra purchase_type field and
     * its own status strings. Its equality is based only on productId.
     */
    public static final class Interactive extends Product {
        @Expose
        @SerializedName("display_id")
        private String displayId;
        @Expose
        @SerializedName("product_id")
        private String productId;
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("owned_item")
        private OwnedItem ownedItem;
        @Expose
        @SerializedName("latest_update_date")
        private long latestUpdate;
        @Expose
        @SerializedName("badge")
        private String badge;
        @Expose
        @SerializedName("thumbnail")
        private ImageUrl thumbnail;
        @Expose
        @SerializedName("purchasable")
        private boolean isPurchasable;
        @Expose
        @SerializedName("purchase_status")
        private String purchaseStatus;
        @Expose
        @SerializedName("inapp")
        private InApp inApp;
        @Expose
        @SerializedName("original_price_inapp")
        private InApp originalPriceInApp;
        @Expose
        @SerializedName("seq")
        private int sequence;
        @Expose
        @SerializedName("type")
        private String type;
        @Expose
        @SerializedName("is_subscribed")
        private boolean isSubscribed;
        @Expose
        @SerializedName("is_binding_by_current_pid")
        private boolean isBindingCurrentId;
        /**
         * Filled from the purchase_type JSON key even though the field is named
         * subscriptionPeriod; getSubscriptionPeriod returns it unchanged.
         */
        @Expose
        @SerializedName("purchase_type")
        private String subscriptionPeriod;

        /**
         * Transient like in Ptv, but here the field is left out of equals and hashCode because
         * those use productId alone.
         */
        private transient SkuDetail originalDetail;

        private transient SkuDetail saleDetail;

        /**
         * For an Interactive, isNcItem checks for nc-item and isTotalSubs checks for total-subs. A
         * null or other type makes both false.
         */
        public enum Type {
            NcItem("nc-item"), TotalSubs("total-subs");

            private final String value;

            Type(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        public enum PurchasableStatus implements PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            /**
             * This string is "duplicated_subscribe", while Ptv's DuplicateSubscribe is
             * "duplicate_subscribe". The same raw status therefore matches this predicate in only
             * one of the two classes.
             */
            DuplicateSubscribe("duplicated_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login");

            private final String value;

            PurchasableStatus(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        /**
         * All value strings across both Interactive status enums are distinct, so one
         * purchaseStatus makes at most one predicate true.
         */
        public enum UnPurchasableStatus implements PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"),
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"),
            AlreadySubscribed("already_subscribed"),
            AlreadyPurchased("already_purchased");

            private final String value;

            UnPurchasableStatus(String value) {
                this.value = value;
            }

            public final String getValue() {
                return value;
            }
        }

        /**
         * Same exact-string comparison as in Ptv. Shared names such as ScheduledSale resolve to
         * this class's nested enums, which here hold the same strings as Ptv's.
         */
        public final boolean isDifferentMarket() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.DifferentMarket.getValue());
        }

        public final boolean isScheduledSale() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ScheduledSale.getValue());
        }

        public final boolean isReadyForDownUpGrade() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ReadyForDownUpGrade.getValue());
        }

        public final boolean isSubscribedFromOtherStores() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedFromOtherStores.getValue());
        }

        public final boolean isReadyForDownUpGradeFromOtherStore() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.getValue());
        }

        public final boolean isDuplicateSubscribe() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.DuplicateSubscribe.getValue());
        }

        public final boolean isNotSupportedCountry() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.NotSupportedCountry.getValue());
        }

        /**
         * This constant appears only in Interactive. In showPurchaseStatusToast it shows "[D]",
         * the label Ptv uses for its SubscribedTotalSubsByCurrentPidButCanPurchase.
         */
        public final boolean isSubscribedTotalSubsButCanPurchase() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.SubscribedTotalSubsButCanPurchase.getValue());
        }

        public final boolean isSubscribedTotalSubsByOtherPidButCanPurchase() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.getValue());
        }

        public final boolean isRequireLoginWhenPurchaseTotalSubs() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.getValue());
        }

        public final boolean isSubscribedTotalSubsByOtherPid() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedTotalSubsByOtherPid.getValue());
        }

        public final boolean isSubscribedTotalSubsByOtherPidAndRequireLogin() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.getValue());
        }

        public final boolean isPurchasedNcItemByOtherPidAndRequireLogin() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.getValue());
        }

        public final boolean isUnSubscribedSubsRequireLogin() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.UnSubscribedSubsRequireLogin.getValue());
        }

        public final boolean isPurchasedNcItemByOtherPidButCanPurchase() {
            return Intrinsics.areEqual(getPurchaseStatus(), PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.getValue());
        }

        public final boolean isAlreadySubscribed() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.AlreadySubscribed.getValue());
        }

        public final boolean isAlreadyPurchased() {
            return Intrinsics.areEqual(getPurchaseStatus(), UnPurchasableStatus.AlreadyPurchased.getValue());
        }

        /**
         * Uses the nc-item type instead of total-subs. Example: isSubscribed true,
         * isBindingCurrentId true and type "nc-item" gives true here and false for
         * isUnboundSubscribedNcItem.
         */
        public final boolean isBoundSubscribedNcItem() {
            return isSubscribed() & isBindingCurrentId() & isNcItem();
        }

        public final boolean isUnboundSubscribedNcItem() {
            return isSubscribed() & !isBindingCurrentId() & isNcItem();
        }

        /**
         * Returns the raw purchase_type string; nothing here checks or parses its value.
         */
        public final String getSubscriptionPeriod() {
            return subscriptionPeriod;
        }

        public final boolean isTotalSubs() {
            return Intrinsics.areEqual(getType(), Type.TotalSubs.getValue());
        }

        public final boolean isNcItem() {
            return Intrinsics.areEqual(getType(), Type.NcItem.getValue());
        }

        @Override
        public String getTitle() {
            return this.title;
        }

        // Test builds only: shows which purchase status popup applies.
        public final void showPurchaseStatusToast(Context context) {
            // Returns right away outside test mode, the same guard as in Ptv.
            if (!MembershipManager.instance.isTest()) {
                return;
            }

            // Same structure as Ptv's chain, with three extra purchasable labels checked first and
            // "[X]" for AlreadyPurchased. The status strings are distinct, so the order of the
            // inner tests never changes which label is shown; a null or unknown status gives
            // "[???]".
            ViewExtensionsKt.showToast(context,
                    !isDifferentMarket() && !isDuplicateSubscribe() ?
                            isSubscribedTotalSubsButCanPurchase() ? "[D] 팝업"
                                    : isSubscribedTotalSubsByOtherPidButCanPurchase() ? "[C-1] 팝업"
                                    : isPurchasedNcItemByOtherPidButCanPurchase() ? "[C-3] 팝업"
                                    : isRequireLoginWhenPurchaseTotalSubs() ? "[W-1] 팝업"
                                    : isUnSubscribedSubsRequireLogin() ? "[W-2] 팝업"
                                    : isScheduledSale() ? "[L] 팝업"
                                    : isReadyForDownUpGrade() ? "[H] 팝업"
                                    : isSubscribedFromOtherStores() ? "[G] 팝업"
                                    : isReadyForDownUpGradeFromOtherStore() ? "[K] 팝업"
                                    : isNotSupportedCountry() ? "[A] 팝업"
                                    : isSubscribedTotalSubsByOtherPid() ? "[C-2] 팝업"
                                    : isSubscribedTotalSubsByOtherPidAndRequireLogin() ? "[Z] 팝업"
                                    : isPurchasedNcItemByOtherPidAndRequireLogin() ? "[Z-2] 팝업"
                                    : isAlreadySubscribed() ? "[E] 팝업"
                                    : isAlreadyPurchased() ? "[X] 팝업"
                                    : "[???] 팝업"
                            : "[J] 팝업");
        }

        @Override
        public String getBadge() {
            return this.badge;
        }

        @Override
        public ImageUrl getThumbnail() {
            return this.thumbnail;
        }

        /**
         * Same subscription combinations as in Ptv, read from this class's fields.
         */
        @Override
        public boolean isSubscribedTotalSubs() {
            return isSubscribed() & isTotalSubs();
        }

        @Override
        public boolean isSubscribedUnboundTotalSubs() {
            return isSubscribed() & !isBindingCurrentId() & isTotalSubs();
        }

        @Override
        public boolean isSubscribedBoundTotalSubs() {
            return isSubscribed() & isBindingCurrentId() & isTotalSubs();
        }

        public String getPurchaseStatus() {
            return this.purchaseStatus;
        }

        @Override
        public InApp getInApp() {
            return this.inApp;
        }

        @Override
        public InApp getOriginalPriceInApp() {
            return this.originalPriceInApp;
        }

        /**
         * Changes the predicates' results but not equals or hashCode, which depend on productId
         * only.
         */
        public void setPurchaseStatus(String purchaseStatus) {
            this.purchaseStatus = purchaseStatus;
        }

        @Override
        public void setOriginalDetail(SkuDetail originalDetail) {
            this.originalDetail = originalDetail;
        }

        @Override
        public void setSaleDetail(SkuDetail saleDetail) {
            this.saleDetail = saleDetail;
        }

        @Override
        public SkuDetail getOriginalDetail() {
            return this.originalDetail;
        }

        @Override
        public SkuDetail getSaleDetail() {
            return this.saleDetail;
        }

        public String getDisplayId() {
            return this.displayId;
        }

        public String getProductId() {
            return this.productId;
        }

        public String getStatus() {
            return this.status;
        }

        public OwnedItem getOwnedItem() {
            return this.ownedItem;
        }

        public long getLatestUpdate() {
            return this.latestUpdate;
        }

        public boolean isPurchasable() {
            return this.isPurchasable;
        }

        public int getSequence() {
            return this.sequence;
        }

        public String getType() {
            return this.type;
        }

        public boolean isSubscribed() {
            return this.isSubscribed;
        }

        public boolean isBindingCurrentId() {
            return this.isBindingCurrentId;
        }

        @Override
        public String toString() {
            // Prints sequence after inApp, a different order from the field declarations and from
            // Ptv's toString.
            return "Interactive(displayId=" + getDisplayId() + ", productId=" + getProductId() + ", status=" + getStatus() + ", title=" + getTitle() + ", ownedItem=" + getOwnedItem() + ", latestUpdate=" + getLatestUpdate() + ", badge=" + getBadge() + ", thumbnail=" + getThumbnail() + ", isPurchasable=" + isPurchasable() + ", purchaseStatus=" + getPurchaseStatus() + ", inApp=" + getInApp() + ", sequence=" + getSequence() + ", originalPriceInApp=" + getOriginalPriceInApp() + ", type=" + getType() + ", isSubscribed=" + isSubscribed() + ", isBindingCurrentId=" + isBindingCurrentId() + ", subscriptionPeriod=" + subscriptionPeriod + ", originalDetail=" + getOriginalDetail() + ", saleDetail=" + getSaleDetail() + ")";
        }

        /**
         * Hashes productId alone, matching equals. productId is dereferenced without a null check,
         * so a missing product_id makes hashing fail. Two parses of the same product with
         * different purchase statuses or details still fall into the same HashMap bucket.
         */
        @Override
        public int hashCode() {
            return getProductId().hashCode() * 31;
        }

        /**
         * Any two Interactive objects with equal productId are equal, even when every other field
         * differs; a Ptv with the same product id is never equal because of the instanceof test.
         */
        @Override
        public boolean equals(Object other) {
            if (other != null && other instanceof Interactive) {
                return Intrinsics.areEqual(getProductId(), ((Interactive) other).getProductId());
            }
            return false;
        }

        /**
         * A no-argument constructor that Gson can use to create an instance before filling its
         * fields.
         */
        protected Interactive() {
        }
    }

    /**
     * Lists lowercase strings for comparison with getBadge. getBadge returns the raw string, so a
     * caller matches it against getValue; an unknown string matches no constant, including None.
     */
    public enum Badge {
        Recommend("recommend"), Sale("sale"), Event("event"), Popular("popular"), None("none");

        private final String value;

        Badge(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }
}
