/*
 * Carries the SKU list for a SKU detail lookup. The Google variant also needs a type string, and
 * the Amazon variant needs only the list. The private constructor limits subclasses to these two,
 * so a receiver can branch on the concrete class.
 */
package kr.co.sysavan.pinkfongid.membership.data.request;

import java.util.List;
import java.util.Objects;

public abstract class SkuDetailRequest implements Request {
    private SkuDetailRequest() {

    }

    public static final class Google extends SkuDetailRequest {

        private final List<String> skuList;
        private final String type;

        public Google(List<String> skuList, String type) {
            Objects.requireNonNull(skuList, "skuList");
            Objects.requireNonNull(type, "type");
            // The list is kept by reference and not copied, so later changes the caller makes to
            // it show up in getSkuList, equals and hashCode.
            this.skuList = skuList;
            this.type = type;
        }

        public final List<String> getSkuList() {
            return this.skuList;
        }

        public final String getType() {
            return this.type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Google)) return false;

            Google that = (Google) o;

            // List equality compares elements one by one in order, so the same SKUs in a different
            // order make two requests unequal.
            if (!Objects.equals(this.skuList, that.skuList)) return false;
            if (!Objects.equals(this.type, that.type)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Example of the mix: a list hash h and a type hash t give h * 31 + t.
            int result = this.skuList.hashCode();
            result = result * 31 + this.type.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Google(skuList=" + this.skuList + ", type=" + this.type + ")";
        }
    }

    /**
     * Has no type field, so equality and hash depend only on the list. Because the instanceof
     * check is on Amazon, it never equals a Google request.
     */
    public static final class Amazon extends SkuDetailRequest {

        private final List<String> skuList;

        public Amazon(List<String> skuList) {
            Objects.requireNonNull(skuList, "skuList");
            this.skuList = skuList;
        }

        public final List<String> getSkuList() {
            return this.skuList;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Amazon)) return false;

            Amazon that = (Amazon) o;

            if (!Objects.equals(this.skuList, that.skuList)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return this.skuList.hashCode();
        }

        @Override
        public String toString() {
            return "Amazon(skuList=" + this.skuList + ")";
        }
    }
}
