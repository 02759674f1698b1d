package kr.co.sysavan.pinkfongid.membership.source.user;

import a.c.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.UserInfo;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;

/**
 * Every method except isLoggedIn takes a continuation and returns Object. isLoggedIn answers
 * synchronously.
 */
public interface UserRepository {
    <T extends Request> Object login(T request, Continuation<? super Boolean> continuation);

    boolean isLoggedIn();

    <T extends Request> Object logout(T request, Continuation<? super Boolean> continuation);

    <T extends Request> Object requestAuthCode(T request, Continuation<? super Result<String>> continuation);

    <T extends Request> Object getUserInfo(T request, Continuation<? super UserInfo> continuation);
}
