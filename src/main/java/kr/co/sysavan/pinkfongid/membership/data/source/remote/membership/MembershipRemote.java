package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership;

import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse;
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse;
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse;

/**
 * Each method takes any Request subtype and resumes with a Result of the matching response. As
 * seen from Java, it returns that value or the coroutine suspension marker.
 */
public interface MembershipRemote {
    <T extends Request> Object deleteOwnedItems(T request, Continuation<? super Result<DeleteOwnedItemsResponse>> continuation);

    <T extends Request> Object getOwnedItems(T request, Continuation<? super Result<OwnedItemResponse>> continuation) throws Throwable;

    <T extends Request> Object registerPurchase(T request, Continuation<? super Result<RegisterResponse>> continuation) throws Throwable;

    <T extends Request> Object registerReceipts(T request, Continuation<? super Result<RegisterResponse>> continuation) throws Throwable;
}
