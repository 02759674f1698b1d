/*
 * Describes a product to purchase, optionally with the product and purchase token it replaces,
 * mapped by Gson to inapp_id, old_inapp_id and old_purchase_token. Two enums pair store product
 * kinds with wire strings. GoogleType exposes its string through getValue, while AmazonType stores
 * one but has no getter. Instances are immutable and compare by value.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public final class InApp {

    public enum GoogleType {
        InApp("inapp"),
        Subs("subs");

        private final String value;

        GoogleType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }
    }

    public enum AmazonType {
        Consumable("consumable"),
        Entitled("entitled"),
        Subs("subs");

        private final String value;

        AmazonType(String value) {
            this.value = value;
        }
    }

    @Expose
    @SerializedName("inapp_id")
    private final String sku;

    @Expose
    @SerializedName("old_inapp_id")
    private final String oldSku;

    @Expose
    @SerializedName("old_purchase_token")
    private final String oldPurchaseToken;

    /**
     * Uses an empty sku rather than null to satisfy the constructor's non-null rule, and leaves
     * both old fields null.
     */
    public InApp() {
        this("", null, null);
    }

    /**
     * Only sku is required. oldSku and oldPurchaseToken may be null; equals treats null as a
     * value, and hashCode hashes it as 0.
     */
    public InApp(String sku, String oldSku, String oldPurchaseToken) {
        Objects.requireNonNull(sku, "sku");
        this.sku = sku;
        this.oldSku = oldSku;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    public final String getSku() {
        return sku;
    }

    public final String getOldSku() {
        return oldSku;
    }

    public final String getOldPurchaseToken() {
        return oldPurchaseToken;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InApp)) return false;
        InApp inApp = (InApp) other;
        if (!Objects.equals(this.sku, inApp.sku)) return false;
        if (!Objects.equals(this.oldSku, inApp.oldSku)) return false;
        if (!Objects.equals(this.oldPurchaseToken, inApp.oldPurchaseToken)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // sku needs no null check because every constructor path rejects null.
        result = sku.hashCode();
        result = result * 31 + (oldSku == null ? 0 : oldSku.hashCode());
        result = result * 31 + (oldPurchaseToken == null ? 0 : oldPurchaseToken.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "InApp(sku=" + sku
                + ", oldSku=" + oldSku
                + ", oldPurchaseToken=" + oldPurchaseToken + ")";
    }

}
