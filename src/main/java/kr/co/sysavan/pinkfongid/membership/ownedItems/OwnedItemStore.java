package kr.co.sysavan.pinkfongid.membership.ownedItems;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;

/**
 * sync and purchase return nothing, so callers can only see their effect through the listener set
 * in observeOwnedItems or through a later getOwnedItems call.
 */
public interface OwnedItemStore {
    /**
     * @param listener OwnedItems 변경사항 수신 callback을 설정한다.
     */
    public void observeOwnedItems(Function1<? super Result<? extends List<OwnedItem>>, Unit> listener);

    /**
     * 동기식으로 현재 list 전달
     */
    public List<OwnedItem> getOwnedItems();

    // 소유 상품 목록을 동기화한다.
    public void sync(SyncParams param);
    // 구매한다.
    public void purchase(PurchaseParams param);

    // Logs out, clears the owned items and syncs again; callback gets that result once.
    public void logout(Function1<? super Result<? extends List<OwnedItem>>, Unit> callback);
}
