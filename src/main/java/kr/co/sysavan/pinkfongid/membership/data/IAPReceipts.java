/*
 * Top-level receipt payload that nests IAPReceiptData under the receipt_data key, with one variant
 * per store under a private constructor. Each variant implements getReceiptData by returning its
 * typed getter. Generic code therefore sees IAPReceiptData, while store-specific code calls
 * getTypedReceiptData and gets the concrete type without a cast. Equality and hashing delegate to
 * the nested data, which in turn delegates to its receipt list.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public abstract class IAPReceipts {

    private IAPReceipts() {
    }

    public abstract IAPReceiptData getReceiptData();

    public static final class Google extends IAPReceipts {

        @SerializedName("receipt_data")
        private final IAPReceiptData.Google receiptData;

        /**
         * Rejects a null receiptData, so getTypedReceiptData and hashCode can rely on it being
         * present.
         */
        public Google(IAPReceiptData.Google receiptData) {
            super();
            Objects.requireNonNull(receiptData, "receiptData");
            this.receiptData = receiptData;
        }

        @Override
        public IAPReceiptData getReceiptData() {
            return getTypedReceiptData();
        }

        public IAPReceiptData.Google getTypedReceiptData() {
            return this.receiptData;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Google)) return false;
            Google google = (Google) other;
            if (!Objects.equals(this.getTypedReceiptData(), google.getTypedReceiptData()))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            return getTypedReceiptData().hashCode();
        }

        @Override
        public String toString() {
            return "Google(receiptData=" + getTypedReceiptData() + ")";
        }
    }

    public static final class Amazon extends IAPReceipts {

        @SerializedName("receipt_data")
        private IAPReceiptData.Amazon receiptData;

        /**
         * Serialized as the boolean key sandbox. It also takes part in equality: two instances
         * with equal receipt data but different sandbox flags are not equal.
         */
        @SerializedName("sandbox")
        private boolean isSandBox;

        @Override
        public IAPReceiptData getReceiptData() {
            return getTypedReceiptData();
        }

        public IAPReceiptData.Amazon getTypedReceiptData() {
            return this.receiptData;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Amazon)) return false;
            Amazon amazon = (Amazon) other;
            if (!Objects.equals(this.getTypedReceiptData(), amazon.getTypedReceiptData()))
                return false;
            if (!(this.isSandBox == amazon.isSandBox)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = getTypedReceiptData().hashCode();
            // The flag adds 1 for true and 0 for false after the data hash is multiplied by 31.
            // For example, a data hash of 10 with true gives 311.
            result = result * 31 + (isSandBox ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Amazon(receiptData=" + getTypedReceiptData()
                    + ", isSandBox=" + isSandBox + ")";
        }

        protected Amazon() {
            super();
        }
    }

}
