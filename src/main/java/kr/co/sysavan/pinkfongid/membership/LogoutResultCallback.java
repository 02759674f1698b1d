/*
 * Turns the owned-items result of a logout into an integer code for a caller's callback. A success
 * maps to LogoutResult.Ok, an error maps to LogoutResult.Failure, and the code of that value is
 * passed on.
 */
package kr.co.sysavan.pinkfongid.membership;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.LogoutResult;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

final class LogoutResultCallback implements Function1<Result<? extends List<OwnedItem>>, Unit> {
    private final Function1<? super Integer, Unit> callback;

    LogoutResultCallback(Function1<? super Integer, Unit> callback) {
        this.callback = callback;
    }

    public final void onLogoutResult(Result<? extends List<OwnedItem>> it) {

        LogoutResult result;
        // Any other Result subtype ends in NoWhenBranchMatchedException, so a new subtype must be
        // given a branch here.
        if (it instanceof Result.Success) {
            result = LogoutResult.Ok;
        } else if (it instanceof Result.Error) {
            result = LogoutResult.Failure;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        int resultCode = result.getCode();

        // The call is skipped only when no callback was given.
        if (callback != null) {
            callback.invoke(resultCode);
        }

    }

    @Override
    public Unit invoke(Result<? extends List<OwnedItem>> it) {
        this.onLogoutResult(it);
        return Unit.INSTANCE;
    }
}
