package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the sign-in SDK's PinkfongId (the sign-in service is not rebuilt). It holds the one
 * signed-in state IdClient also reads. Nobody is signed in at first; login starts the stand-in's
 * sign-in screen, which signs in the account whose email the setting "sysavan.pinkfongid.email"
 * names; the tokens are strings made here, an access token naming the account's pid.
 */
public final class PinkfongId {
    private static final PinkfongId instance = new PinkfongId();
    private String email;
    private String accessToken;
    private String refreshToken;

    private PinkfongId() {
    }

    public static PinkfongId getInstance(Context context) {
        return instance;
    }

    public synchronized boolean isSignedIn() {
        return email != null;
    }

    public synchronized String getUserEmail() {
        return email == null ? "" : email;
    }

    public synchronized long getPid() {
        return email == null ? 0L : (email.hashCode() & 0xffffffffL) + 1;
    }

    public void login(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), requestCode);
    }

    public void logout(PinkfongIdCallback callback) {
        signOut();
        callback.execute(new SdkResult(true, null, false, null));
    }

    public void logoutWithOption(PinkfongIdCallback callback, boolean option) {
        logout(callback);
    }

    /** A new access token while signed in; an error when nobody is. */
    public void refreshAccessToken(PinkfongIdCallback callback) {
        String token;
        synchronized (this) {
            token = email == null ? null : (accessToken = newAccessToken());
        }
        callback.execute(token == null ? new SdkResult(false, null, false, "not signed in") : new SdkResult(true, token, false, null));
    }

    synchronized String signIn() {
        email = System.getProperty("sysavan.pinkfongid.email", "player@example.com");
        refreshToken = UUID.randomUUID().toString();
        return accessToken = newAccessToken();
    }

    /** "pid.random": the servers read the account's pid before the dot, as from a signed token. */
    private String newAccessToken() {
        return getPid() + "." + UUID.randomUUID();
    }

    synchronized void signOut() {
        email = null;
        accessToken = null;
        refreshToken = null;
    }
}
