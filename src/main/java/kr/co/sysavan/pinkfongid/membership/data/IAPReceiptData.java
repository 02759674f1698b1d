/*
 * Wraps a list of store receipts, with one variant per store under a private constructor.
 * getReceipts is declared with a wildcard element type so each subclass can return its own
 * List<IAPReceipt.Google> or List<IAPReceipt.Amazon>. Callers holding the base type still read
 * IAPReceipt values. Equality delegates to the list, so two instances match only when their
 * receipts are equal and in the same order.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public abstract class IAPReceiptData {

    private IAPReceiptData() {
    }

    public abstract List<? extends IAPReceipt> getReceipts();

    public static final class Google extends IAPReceiptData {

        @SerializedName("receipts")
        private final List<IAPReceipt.Google> receipts;

        /**
         * receipts must be non-null but may be empty. The list is stored by reference, so later
         * changes made by the caller show through getReceipts.
         */
        public Google(List<IAPReceipt.Google> receipts) {
            super();
            Objects.requireNonNull(receipts, "receipts");
            this.receipts = receipts;
        }

        @Override
        public List<IAPReceipt.Google> getReceipts() {
            return receipts;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Google)) return false;
            Google google = (Google) other;
            if (!Objects.equals(this.getReceipts(), google.getReceipts())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return getReceipts().hashCode();
        }

        @Override
        public String toString() {
            return "Google(receipts=" + getReceipts() + ")";
        }
    }

    /**
     * Fields are non-final and there is no public constructor, so values come from reflective
     * filling. Unlike the Google variant, this one also carries a user_id next to the receipts,
     * and equals compares it too.
     */
    public static final class Amazon extends IAPReceiptData {

        @SerializedName("user_id")
        private String userId;

        @SerializedName("receipts")
        private List<IAPReceipt.Amazon> receipts;

        @Override
        public List<IAPReceipt.Amazon> getReceipts() {
            return receipts;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Amazon)) return false;
            Amazon amazon = (Amazon) other;
            if (!Objects.equals(this.userId, amazon.userId)) return false;
            if (!Objects.equals(this.getReceipts(), amazon.getReceipts())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = userId.hashCode();
            result = result * 31 + getReceipts().hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Amazon(userId=" + userId + ", receipts=" + getReceipts() + ")";
        }

        protected Amazon() {
            super();
        }
    }

}
