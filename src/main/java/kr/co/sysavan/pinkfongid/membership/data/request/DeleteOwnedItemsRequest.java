/*
 * Carries the rgToken and owner id needed to delete a user's owned items, with one variant per
 * store, Google or Amazon. Callers read both values through the abstract getters, so code can take
 * the base type and still branch on the concrete class. The private constructor means only the two
 * nested classes can extend it.
 */
package kr.co.sysavan.pinkfongid.membership.data.request;

import java.util.Objects;

public abstract class DeleteOwnedItemsRequest implements Request {

    private DeleteOwnedItemsRequest() {

    }

    public abstract String getRgToken();

    public abstract long getOwnerId();

    /**
     * Both fields are set once in the constructor and neither is checked for null, so rgToken may
     * be null; equals and hashCode allow for that.
     */
    public static final class Google extends DeleteOwnedItemsRequest {
        private String rgToken;
        private final long ownerId;

        public Google(String rgToken, long ownerId) {
            this.rgToken = rgToken;
            this.ownerId = ownerId;
        }

        @Override
        public String getRgToken() {
            return rgToken;
        }

        @Override
        public long getOwnerId() {
            return ownerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Google)) return false;

            Google that = (Google) o;

            if (!Objects.equals(this.getRgToken(), that.getRgToken())) return false;
            if (this.getOwnerId() != that.getOwnerId()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // A null rgToken contributes 0, so new Google(null, 5) hashes to 0 * 31 +
            // Long.hashCode(5) = 5, which keeps hashCode consistent with equals.
            int result = (this.getRgToken() == null ? 0 : this.getRgToken().hashCode());
            result = result * 31 + Long.hashCode(this.getOwnerId());
            return result;
        }

        @Override
        public String toString() {
            return "Google(rgToken=" + this.getRgToken() + ", ownerId=" + this.getOwnerId() + ")";
        }
    }

    /**
     * Same shape as Google. Because it is a separate class, an Amazon request never equals a
     * Google one that holds identical values.
     */
    public static final class Amazon extends DeleteOwnedItemsRequest {
        private String rgToken;
        private final long ownerId;

        public Amazon(String rgToken, long ownerId) {
            this.rgToken = rgToken;
            this.ownerId = ownerId;
        }

        @Override
        public String getRgToken() {
            return rgToken;
        }

        @Override
        public long getOwnerId() {
            return ownerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Amazon)) return false;

            Amazon that = (Amazon) o;

            if (!Objects.equals(this.getRgToken(), that.getRgToken())) return false;
            if (this.getOwnerId() != that.getOwnerId()) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = (this.getRgToken() == null ? 0 : this.getRgToken().hashCode());
            result = result * 31 + Long.hashCode(this.getOwnerId());
            return result;
        }

        @Override
        public String toString() {
            return "Amazon(rgToken=" + this.getRgToken() + ", ownerId=" + this.getOwnerId() + ")";
        }
    }

}
