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
    Object deleteOwnedItems(Request request, Continuation<? super Result<DeleteOwnedItemsResponse>> continuation);

    Object getOwnedItems(Request request, Continuation<? super Result<OwnedItemResponse>> continuation) throws Throwable;

    Object registerPurchase(Request request, Continuation<? super Result<RegisterResponse>> continuation) throws Throwable;

    Object registerReceipts(Request request, Continuation<? super Result<RegisterResponse>> continuation) throws Throwable;
}
