package kr.co.sysavan.pinkfongid.membership.repository.membership;

import kotlin.coroutines.Continuation;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse;

/**
 * getCachedOwnedItems and getUserId return their values directly. The fetch, sync and delete calls
 * are suspend-style and return a Result or the suspension marker as Object. clearCache empties
 * only the list that getCachedOwnedItems reads.
 */
public interface OwnedItemsSource {
    /**
     * 유저가 구매한 상품 정보를 제공한다.
     * @param request 요청 데이타
     * @return 소유한 상품 리스트
     */
    public Object fetchOwnedItems(Request request, Continuation<? super Result<? extends List<OwnedItem>>> continuation);

    /**
     * 로컬 캐시에서 ownedItems 획득한다.
     * @return 소유한 상품 리스트
     */
    public List<OwnedItem> getCachedOwnedItems();

    /**
     * @param request 요청 데이타
     * @return 소유한 상품 리스트
     */
    public Object syncOwnedItems(Request request, Continuation<? super Result<? extends List<OwnedItem>>> continuation);

    /**
     * @return 멤버쉽 서버에 저장된 userId.
     */
    public String getUserId();

    /**
     * 멤버쉽의 소유 컨텐츠를 삭제
     * @param deleteRequest 삭제 요청 데이터
     * @return 삭제 결과 @see kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
     */
    public Object deleteOwnedItems(Request deleteRequest, Continuation<? super Result<DeleteOwnedItemsResponse>> continuation);

    /**
     * 캐시된 소유 컨텐츠 목록[{@link #getCachedOwnedItems} res] 삭제
     */
    public void clearCache();
}
