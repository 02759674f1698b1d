/*
 * Models an earlier purchase receipt as a closed type: the private constructor lets only nested
 * classes extend it. Google pairs a product SKU with its purchase token, and its Companion builds
 * one from an InApp's old SKU and token. Equality compares both fields.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import java.util.Objects;

public abstract class OldReceipt {
    private OldReceipt() {}

    public static final class Google extends OldReceipt {
        /**
         * Shared factory instance, used as OldReceipt.Google.Companion.fromInApp(inApp).
         */
        public static final Companion Companion = new Companion();
        private final String sku;
        private final String token;

        public Google(String sku, String token) {
            super();
            this.sku = sku;
            this.token = token;
        }

        public final String getSku() {
            return sku;
        }

        public final String getToken() {
            return token;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof OldReceipt.Google)) {
                return false;
            }
            OldReceipt.Google google = (OldReceipt.Google) o;
            if (!Objects.equals(sku, google.sku)) {
                return false;
            }
            if (!Objects.equals(token, google.token)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return sku.hashCode() * 31 + token.hashCode();
        }

        @Override
        public String toString() {
            return "Google(sku=" + sku + ", token=" + token + ")";
        }

        public static final class Companion {
            private Companion() {}

            /**
             * Returns null when inApp is null or either old value is missing, so a receipt exists
             * only with both parts. For example, old SKU "a" with a null token gives null.
             */
            public final OldReceipt.Google fromInApp(InApp inApp) {
                if (inApp == null) {
                    return null;
                }
                String oldSku = inApp.getOldSku();
                String oldPurchaseToken = inApp.getOldPurchaseToken();
                return oldSku != null && oldPurchaseToken != null
                        ? new OldReceipt.Google(oldSku, oldPurchaseToken)
                        : null;
            }
        }
    }
}
