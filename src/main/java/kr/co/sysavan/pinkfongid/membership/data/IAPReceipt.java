/*
 * Models store purchase receipts in the shape Gson serializes, with one subclass per store. A
 * private constructor limits subclasses to the nested Google and Amazon types. Both expose the
 * receipt token through getToken and a product id through getSku. @SerializedName maps these to
 * JSON keys: iap_id, token and type for Google, and product_id and receipt_id for Amazon.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Objects;

public abstract class IAPReceipt {

    private IAPReceipt() {
    }

    public abstract String getToken();

    public static final class Google extends IAPReceipt {

        @SerializedName("iap_id")
        private final String sku;

        @SerializedName("token")
        private final String token;

        @SerializedName("type")
        private final String skuType;

        /**
         * orderId, purchaseTime and developerPayload are transient, so Gson leaves them out of
         * JSON. They still take part in equals, hashCode and toString.
         */
        private final transient String orderId;

        private final transient Long purchaseTime;

        private final transient String developerPayload;

        /**
         * sku, token and skuType are required; a null in any of them throws NullPointerException
         * naming that parameter. orderId, purchaseTime and developerPayload may be null.
         */
        public Google(String sku, String token, String skuType, String orderId, Long purchaseTime, String developerPayload) {
            super();
            Objects.requireNonNull(sku, "sku");
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(skuType, "skuType");

            this.sku = sku;
            this.token = token;
            this.skuType = skuType;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        @Override
        public String getToken() {
            return token;
        }

        public String getSku() {
            return sku;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Google)) return false;
            Google google = (Google) other;
            if (!Objects.equals(this.getSku(), google.getSku())) return false;
            if (!Objects.equals(this.getToken(), google.getToken())) return false;
            if (!Objects.equals(this.skuType, google.skuType)) return false;
            if (!Objects.equals(this.orderId, google.orderId)) return false;
            if (!Objects.equals(this.purchaseTime, google.purchaseTime)) return false;
            if (!Objects.equals(this.developerPayload, google.developerPayload)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            // getSku, getToken and skuType are hashed without null checks because the constructor
            // has already rejected null for all three. The three optional fields hash a null as 0.
            result = getSku().hashCode();
            result = result * 31 + getToken().hashCode();
            result = result * 31 + skuType.hashCode();
            result = result * 31 + (orderId == null ? 0 : orderId.hashCode());
            result = result * 31 + (purchaseTime == null ? 0 : purchaseTime.hashCode());
            result = result * 31 + (developerPayload == null ? 0 : developerPayload.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Google(sku=" + getSku()
                    + ", token=" + getToken()
                    + ", skuType=" + skuType
                    + ", orderId=" + orderId
                    + ", purchaseTime=" + purchaseTime
                    + ", developerPayload=" + developerPayload + ")";
        }
    }

    /**
     * Has only a protected no-argument constructor and no setters. sku, token and purchaseDate
     * therefore stay null unless filled reflectively, as Gson does when deserializing.
     * purchaseDate is transient, so it never appears in JSON, though equals still compares it.
     */
    public static final class Amazon extends IAPReceipt {

        @SerializedName("product_id")
        private String sku;

        @SerializedName("receipt_id")
        private String token;

        private transient Date purchaseDate;

        @Override
        public String getToken() {
            return token;
        }

        public String getSku() {
            return sku;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Amazon)) return false;
            Amazon amazon = (Amazon) other;
            if (!Objects.equals(this.getSku(), amazon.getSku())) return false;
            if (!Objects.equals(this.getToken(), amazon.getToken())) return false;
            if (!Objects.equals(this.purchaseDate, amazon.purchaseDate)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = getSku().hashCode();
            result = result * 31 + getToken().hashCode();
            result = result * 31 + (purchaseDate == null ? 0 : purchaseDate.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Amazon(sku=" + getSku()
                    + ", token=" + getToken()
                    + ", purchaseDate=" + purchaseDate + ")";
        }

        protected Amazon() {
            super();
        }
    }

}
