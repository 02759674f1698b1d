/*
 * Implements the user repository by forwarding each call to a UserRemote. The remote's result or
 * suspension marker is returned unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.source.user;

import java.util.Objects;

import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.UserInfo;
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote;

public final class UserRepositoryImpl implements UserRepository {

    private final UserRemote remote;

    public UserRepositoryImpl(UserRemote remote) {
        Objects.requireNonNull(remote, "remote");

        this.remote = remote;
    }

    @Override
    public Object login(Request request, Continuation<? super Boolean> continuation) {

        // Accepts only a LoginRequest. Any other Request, including null, fails with
        // IllegalArgumentException before the remote is called.
        if (!(request instanceof LoginRequest)) throw new IllegalArgumentException("Failed requirement.");

        return remote.login(request, continuation);
    }

    @Override
    public boolean isLoggedIn() {
        return remote.isLoggedIn();
    }

    @Override
    public Object logout(Request request, Continuation<? super Boolean> continuation) {
        // The caller's request is dropped and null is passed to the remote instead.
        return remote.logout(null, continuation);
    }

    @Override
    public Object requestAuthCode(Request request, Continuation<? super Result<String>> continuation) {
        // Served by the remote's refreshToken with a null request, so the caller's request is not
        // used.
        return remote.refreshToken(null, continuation);
    }

    @Override
    public Object getUserInfo(Request request, Continuation<? super UserInfo> continuation) {
        // Unlike login, any request is passed through here without a type check.
        return remote.getUserInfo(request, continuation);
    }

}
