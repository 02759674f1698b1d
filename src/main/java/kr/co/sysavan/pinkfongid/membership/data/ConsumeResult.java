/*
 * Models the outcome of consuming a purchase as a closed hierarchy. The private constructor means
 * only nested classes can extend ConsumeResult, and Google is the only variant here. Google holds
 * a purchase token, an integer response code and a debug message, and compares by value across all
 * three.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import java.util.Objects;

public abstract class ConsumeResult {

    private ConsumeResult() {
    }

    public static final class Google extends ConsumeResult {

        private final String purchaseToken;
        private final int responseCode;
        private final String debugMessage;

        public Google(String purchaseToken, int responseCode, String debugMessage) {
            super();
            this.purchaseToken = purchaseToken;
            this.responseCode = responseCode;
            this.debugMessage = debugMessage;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Google)) return false;
            Google google = (Google) other;
            if (!Objects.equals(this.purchaseToken, google.purchaseToken)) return false;
            if (!(this.responseCode == google.responseCode)) return false;
            if (!Objects.equals(this.debugMessage, google.debugMessage)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result;
            // A null token or message hashes as 0. This matches equals, where Objects.equals
            // treats two nulls as equal, so equal instances always share a hash.
            result = purchaseToken == null ? 0 : purchaseToken.hashCode();
            result = result * 31 + responseCode;
            result = result * 31 + (debugMessage == null ? 0 : debugMessage.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Google(purchaseToken=" + purchaseToken
                    + ", responseCode=" + responseCode
                    + ", debugMessage=" + debugMessage + ")";
        }
    }

}
