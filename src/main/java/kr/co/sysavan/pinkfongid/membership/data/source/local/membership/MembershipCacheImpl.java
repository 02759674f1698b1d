package kr.co.sysavan.pinkfongid.membership.data.source.local.membership;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.common.Logger;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItemKt;
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage;

/**
 * Keys end in a version suffix. Renaming a key leaves data stored under the old key unread.
 */
public final class MembershipCacheImpl implements MembershipCache {
    public static final String OFFLINE_EXPIRES_DATE = "offline_expires_date_v2";
    public static final String OWNED_ITEM = "owned_item_v2";
    public static final String RG_TOKEN = "rg_token_v2";
    public static final String TOKEN_HASH = "token_hash_v2";
    // Owned items saved from the server stay usable offline for a week, in seconds.
    private static final long OFFLINE_PERIOD = 7 * 24 * 60 * 60;
    private final Gson gson;
    private final Storage storage;

    public MembershipCacheImpl(Storage storage) {
        this.storage = storage;
        this.gson = new Gson();
    }

    // The stored expiry date is in seconds; a missing date counts as expired.
    private final boolean isOfflineExpired() {
        boolean expired;
        long expiresDate = this.storage.getLong(OFFLINE_EXPIRES_DATE, -1);
        if (expiresDate == -1) {
            Logger.instance.log("[Is expired owned] null");
            return true;
        }
        // The stored date is compared in seconds, and equality still counts as valid. For example,
        // a stored 1000 and a clock of 1000500 ms gives 1000 ≥ 1000, so the items are not expired.
        if (expiresDate >= System.currentTimeMillis() / 1000) {
            expired = false;
        } else {
            expired = true;
        }
        Logger.instance.log("[Is expired owned] owned item is expired? " + expired);
        return expired;
    }

    @Override
    public List<OwnedItem> getOwnedItems() {
        // Once the offline window has lapsed, the items are wiped as well as withheld. A later
        // date update therefore does not bring them back.
        if (isOfflineExpired()) {
            this.storage.setString(OWNED_ITEM, null);
            return null;
        }
        String json = this.storage.getString(OWNED_ITEM, null);
        if (json == null) {
            Logger.instance.log("[Local owned item] is null");
            return null;
        }
        // The element type must be passed explicitly. Without it, Gson cannot see List's element
        // type and builds maps instead of OwnedItem objects.
        Type type = TypeToken.getParameterized(List.class, new Type[]{OwnedItem.class}).getType();
        List<OwnedItem> ownedItems;
        try {
            Object fromJson = this.gson.fromJson(json, type);
            Logger.instance.log("[Local owned item] " + (List) fromJson);
            ownedItems = (List<OwnedItem>) fromJson;
            // A cleared list is stored as the text "null", which reads as no items.
            if (ownedItems == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.storage.setString(OWNED_ITEM, null);
            return null;
        }
        List<OwnedItem> activeItems = OwnedItemKt.filterActive(ownedItems);
        // The list is written back only when filtering removed something, so an unchanged read
        // does no write.
        if (ownedItems.size() != activeItems.size()) {
            this.storage.setString(OWNED_ITEM, this.gson.toJson(activeItems));
        }
        return activeItems;
    }

    @Override
    public void setOfflineExpiresDate(long expiresDate) {
        this.storage.setLong(OFFLINE_EXPIRES_DATE, expiresDate);
    }

    @Override
    public void setUserId(String rgToken) {
        this.storage.setString(RG_TOKEN, rgToken);
    }

    @Override
    public void setOwnedItems(List<OwnedItem> list) {
        this.storage.setString(OWNED_ITEM, this.gson.toJson(list));
        setOfflineExpiresDate(System.currentTimeMillis() / 1000 + OFFLINE_PERIOD);
    }

    @Override
    public String getUserId() {
        return this.storage.getString(RG_TOKEN, null);
    }

    @Override
    public void setReceiptHash(String tokenHash) {
        this.storage.setString(TOKEN_HASH, tokenHash);
    }

    @Override
    public String getReceiptHash() {
        return this.storage.getString(TOKEN_HASH, null);
    }

    @Override
    public void clearCache() {
        setOwnedItems(null);
        // The value -1 is the marker isOfflineExpired treats as missing. After clear, owned items
        // always read as expired.
        setOfflineExpiresDate(-1);
        setUserId(null);
        setReceiptHash(null);
    }
}
