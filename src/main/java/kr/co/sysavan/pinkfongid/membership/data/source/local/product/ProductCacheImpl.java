package kr.co.sysavan.pinkfongid.membership.data.source.local.product;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.data.ProductPage;
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage;

/**
 * One product page is cached per server kind. PtvServer uses its own key, and every other server
 * uses the interactive key.
 */
public final class ProductCacheImpl implements ProductCache {
    private final Gson gson;
    private final Storage storage;
    private final MembershipConfig.Server server;

    public ProductCacheImpl(Storage storage, MembershipConfig.Server server) {
        this.storage = storage;
        this.server = server;
        this.gson = new Gson();
    }

    @Override
    public ProductPage getProductPage() {
        String key;
        ProductPage productPage = null;

        if (this.server instanceof MembershipConfig.Server.Tv) {
            key = "ptv_page_v4";
        } else {
            key = "interactive_page_v4";
        }
        // The key chosen here must match the one in setProductPage, or pages are written and read
        // under different entries.
        String json = this.storage.getString(key, null);
        if (json != null) {
            Type type;
            MembershipConfig.Server currentServer = this.server;
            if (currentServer instanceof MembershipConfig.Server.Tv) {
                type = TypeToken.getParameterized(ProductPage.Ptv.class).getType();
            } else if (currentServer instanceof MembershipConfig.Server.Interactive) {
                type = TypeToken.getParameterized(ProductPage.Interactive.class).getType();
            } else {
                // This is reached only for a server that is neither kind and that already has a
                // stored interactive page.
                throw new IllegalArgumentException();
            }
            try {
                productPage = gson.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
                // Bad JSON removes the entry, so the next read returns null without parsing it
                // again.
                storage.setString(key, null);
            }
        }
        return productPage;
    }

    @Override
    public void setProductPage(ProductPage productPage) {
        String key;
        if (this.server instanceof MembershipConfig.Server.Tv) {
            key = "ptv_page_v4";
        } else {
            key = "interactive_page_v4";
        }
        this.storage.setString(key, this.gson.toJson(productPage));
    }

    @Override
    public void setPreLiveMode(boolean preLiveMode) {
        // This flag uses one key shared by both server kinds, and clear() leaves it untouched.
        this.storage.setBoolean("pre_live_mode_v3", preLiveMode);
    }

    @Override
    public boolean isPreLiveMode() {
        return this.storage.getBoolean("pre_live_mode_v3", false);
    }

    @Override
    public void clear() {
        // Gson writes null as the text "null", which getProductPage parses back to null. Clearing
        // therefore leaves no page.
        setProductPage(null);
    }
}
