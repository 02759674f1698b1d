/*
 * Declares user session operations as Kotlin suspend functions seen from Java. Each takes a
 * Continuation for its result and returns Object, which is either the result or the coroutine
 * suspension marker. isLoggedIn is the only synchronous check.
 */
package kr.co.sysavan.pinkfongid.membership.source.user;

import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.UserInfo;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;

public interface UserRepository {
    Object login(Request request, Continuation<? super Boolean> continuation);

    boolean isLoggedIn();

    Object logout(Request request, Continuation<? super Boolean> continuation);

    Object requestAuthCode(Request request, Continuation<? super Result<String>> continuation);

    Object getUserInfo(Request request, Continuation<? super UserInfo> continuation);
}
