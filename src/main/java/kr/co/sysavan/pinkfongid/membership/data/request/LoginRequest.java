/*
 * Holds the Activity and request code used to start a login, with value-style equals, hashCode and
 * toString.
 */
package kr.co.sysavan.pinkfongid.membership.data.request;

import android.app.Activity;

import java.util.Objects;

public final class LoginRequest implements Request {
    private final Activity activity;
    private final int requestCode;

    public LoginRequest(Activity activity, int requestCode) {
        // Checked here so hashCode can call activity.hashCode() without a null check. A null
        // activity throws NullPointerException with the message "activity".
        Objects.requireNonNull(activity, "activity");
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public final Activity getActivity() {
        return activity;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoginRequest)) return false;

        LoginRequest that = (LoginRequest) o;

        if (!Objects.equals(this.activity, that.activity)) return false;
        if (this.requestCode != that.requestCode) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = activity.hashCode();
        // Example: an activity hashing to 7 with request code 100 gives 7 * 31 + 100 = 317.
        result = result * 31 + requestCode;
        return result;
    }

    @Override
    public String toString() {
        return "LoginRequest(activity=" + this.activity + ", requestCode=" + this.requestCode + ")";
    }
}
