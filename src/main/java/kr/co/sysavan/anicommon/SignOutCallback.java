/*
 * Acts on the code returned by the logout confirmation dialog. Only the Ok code calls the SDK's
 * signOut, and its completion re-syncs owned items and re-sends the authorization state to native
 * code.
 */
package kr.co.sysavan.anicommon;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kr.co.sysavan.pinkfongid.SdkResult;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult;

/**
 * Receives a LogoutResult code from logoutWithConfirmation. Only Ok continues to sign-out.
 */
final class SignOutCallback implements Function1<Number, Unit> {
    public static final SignOutCallback INSTANCE = new SignOutCallback();

    @Override
    public Unit invoke(Number result) {
        onLogoutResult(result.intValue());
        return Unit.INSTANCE;
    }

    public final void onLogoutResult(int result) {
        if (result == LogoutResult.Ok.getCode()) {
            MembershipManager.getIdClient().signOut(signOutResult -> {
                refreshAfterLogout(signOutResult);
            });
        }
    }

    /**
     * The sign-out result is ignored, so both refreshes run even when sign-out failed.
     */
    private static final void refreshAfterLogout(SdkResult result) {
        MembershipProxy.syncOwnedItem(false);

        MembershipProxy.checkAuthorized();
    }
}
