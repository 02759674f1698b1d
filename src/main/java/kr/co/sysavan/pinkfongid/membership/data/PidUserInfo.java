/*
 * A UserInfo variant identified by a numeric owner id and an email. Two values are equal only when
 * both fields match, with a null email handled by Objects.equals, and the hash combines the same
 * two fields.
 */
package kr.co.sysavan.pinkfongid.membership.data;

import java.util.Objects;

public final class PidUserInfo extends UserInfo {
    private final long ownerId;
    private final String email;

    public PidUserInfo(long ownerId, String email) {
        super();
        this.ownerId = ownerId;
        this.email = email;
    }

    public final long getOwnerId() {
        return ownerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PidUserInfo)) {
            return false;
        }
        PidUserInfo info = (PidUserInfo) o;
        if (ownerId != info.ownerId) {
            return false;
        }
        if (!Objects.equals(email, info.email)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit id into an int before it is combined with the email's
        // hash.
        return Long.hashCode(ownerId) * 31 + Objects.hashCode(email);
    }

    @Override
    public String toString() {
        return "PidUserInfo(ownerId=" + ownerId + ", email=" + email + ")";
    }
}
