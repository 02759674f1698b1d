package kr.co.sysavan.pinkfongid.membership.usecase;

import kotlin.coroutines.Continuation;

import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse;

/**
 * Each method is suspend-style: it takes a Continuation and returns either the Result or the
 * coroutine suspension marker, which is why the return type is Object.
 */
public interface DeleteOwnedItemsSource {
    /**
     * 멤버쉽의 소유 컨텐츠를 삭제
     * @return 삭제 결과 @see kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
     */
    public Object deleteOwnedItems(Continuation<? super Result<DeleteOwnedItemsResponse>> continuation);

    /**
     * Adds deletion by an explicit id on top of the id-less deleteOwnedItems it inherits.
     */
    public interface IdOwnedItemsDeleter extends DeleteOwnedItemsSource {
        /**
         * 멤버쉽의 소유 컨텐츠를 삭제
         * @param id id
         * @return 삭제 결과 @see kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
         */
        Object deleteOwnedItemsById(String id, Continuation<? super Result<DeleteOwnedItemsResponse>> continuation);
    }
}
