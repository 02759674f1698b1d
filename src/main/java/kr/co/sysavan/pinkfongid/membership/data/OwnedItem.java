/*
 * Describes an item a user owns, filled from JSON through Gson key names. isActive decides whether
 * it still grants access from its kind, its status code and its end date. equals and hashCode use
 * only the id and origin market, so hash sets and equality lookups treat entries with the same
 * pair as one item. The Kind and OwnedItemStatus enums hold the wire values these fields are
 * matched against.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class OwnedItem {
    /**
     * Only OK (0) and CANCEL_READY (2) count as available; any other code, such as PAYMENT_ERROR
     * or REFUND, makes a non-nc-item inactive.
     */
    private static final List<Integer> availableStatus = Arrays.asList(
            OwnedItemStatus.OK.getCode(),
            OwnedItemStatus.CANCEL_READY.getCode());
    @SerializedName("vsku")
    private final String id;
    @SerializedName("kind")
    private final String kind;
    @SerializedName("included_vskus")
    private final List<String> included;
    @SerializedName("subs_level")
    private final Integer level;
    // UTC epoch time
    @Expose
    @SerializedName("begin_date")
    private final Long beginDate;
    @Expose
    @SerializedName("end_date")
    private final Long endDate;
    @Expose
    @SerializedName("cancel_date")
    private final Long cancelDate;
    @Expose
    @SerializedName("status")
    private final Integer status;
    @Expose
    @SerializedName("is_trial_period")
    private final Boolean isTrialPeriod;
    @Expose
    @SerializedName("is_discount_period")
    private final Boolean isDiscountPeriod;
    @SerializedName("origin_market")
    private final String originMarket;
    @Expose
    @SerializedName("origin_bundle_or_pkg")
    private final String originIdentifier;
    @Expose
    @SerializedName("origin_inapp_id")
    private final String originSku;
    @Expose
    @SerializedName("origin_purchase_token")
    private final String originPurchaseToken;
    @Expose
    @SerializedName("owner_uid")
    private final Long ownerUid;
    @Expose
    @SerializedName("available")
    private final Boolean available;

    /**
     * Gson uses a no-argument constructor when one exists, so keys missing from the JSON keep
     * these defaults: empty id, kind and origin market, level -1, and false for the three flags.
     */
    public OwnedItem() {
        this("", "", null, -1, null, null, null, null, false, false, "", null, null, null, null, false);
    }

    public OwnedItem(String id, String kind, List<String> included, Integer level, Long beginDate, Long endDate,
            Long cancelDate, Integer status, Boolean isTrialPeriod, Boolean isDiscountPeriod, String originMarket,
            String originIdentifier, String originSku, String originPurchaseToken, Long ownerUid, Boolean available) {
        this.id = id;
        this.kind = kind;
        this.included = included;
        this.level = level;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.cancelDate = cancelDate;
        this.status = status;
        this.isTrialPeriod = isTrialPeriod;
        this.isDiscountPeriod = isDiscountPeriod;
        this.originMarket = originMarket;
        this.originIdentifier = originIdentifier;
        this.originSku = originSku;
        this.originPurchaseToken = originPurchaseToken;
        this.ownerUid = ownerUid;
        this.available = available;
    }

    /**
     * A null status counts as unavailable; otherwise the code is looked up in availableStatus.
     */
    private final boolean hasAvailableStatus() {
        Integer status = this.status;
        if (status == null) {
            return false;
        }
        return availableStatus.contains(status.intValue());
    }

    public final String getId() {
        return id;
    }

    public final List<String> getIncluded() {
        return included;
    }

    public final String getOriginPurchaseToken() {
        return originPurchaseToken;
    }

    /**
     * The kind string is compared with the enum's wire value; a kind matching neither value makes
     * both isSubs and isNcItem false.
     */
    public final boolean isSubs() {
        return Objects.equals(kind, Kind.Subs.getValue());
    }

    public final boolean isNcItem() {
        return Objects.equals(kind, Kind.NcItem.getValue());
    }

    // Items are treated as same item if id and origin market are same
    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof OwnedItem) {
            OwnedItem item = (OwnedItem) o;
            return Objects.equals(id, item.id) && Objects.equals(originMarket, item.originMarket);
        }
        return false;
    }

    /**
     * An nc-item is active whatever its status or dates. Any other item needs an available status
     * and a non-null end date no earlier than now in epoch seconds. For example, with now = 1000,
     * an end date of 1000 is active and 999 is not.
     */
    public final boolean isActive() {
        if (isNcItem()) {
            return true;
        }
        if (!hasAvailableStatus()) {
            return false;
        }
        // Milliseconds are divided by 1000 so the current time is compared in the same seconds
        // unit as endDate.
        long now = System.currentTimeMillis() / 1000;
        Long endDate = this.endDate;
        if (endDate == null) {
            return false;
        }
        return now <= endDate;
    }

    // Only the id and origin market are used
    @Override
    public int hashCode() {
        return id.hashCode() * 31 + originMarket.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "OwnedItem(id=" + id + ", kind=" + kind + ", included=" + included + ", level=" + level + ", beginDate="
                + beginDate + ", endDate=" + endDate + ", cancelDate=" + cancelDate + ", status=" + status
                + ", isTrialPeriod=" + isTrialPeriod + ", isDiscountPeriod=" + isDiscountPeriod + ", originMarket="
                + originMarket + ", originIdentifier=" + originIdentifier + ", originSku=" + originSku
                + ", originPurchaseToken=" + originPurchaseToken + ", ownerUid=" + ownerUid + ", available=" + available
                + ")";
    }

    /**
     * Wire values for the kind field; isSubs and isNcItem compare against getValue().
     */
    public enum Kind {
        NcItem("nc-item"),
        Subs("subs");

        private final String value;

        Kind(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Numeric codes carried in the status field; only the codes listed in availableStatus make an
     * item usable.
     */
    public enum OwnedItemStatus {
        OK(0),
        PAYMENT_ERROR(1),
        CANCEL_READY(2),
        REFUND(3),
        ETC_CANCEL(4),
        ETC_ERROR(99);

        private final int code;

        OwnedItemStatus(int code) {
            this.code = code;
        }

        public final int getCode() {
            return code;
        }
    }
}
