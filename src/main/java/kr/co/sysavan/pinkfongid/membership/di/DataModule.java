/*
 * Builds the membership data layer on request: local storage, remote clients, caches, repositories
 * and use cases, each higher factory calling the lower ones (use case → sources → remote and cache
 * → storage). Which implementation is built depends on two values read at call time: the current
 * market (Google Play or Amazon) and the server kind in the manager's config (Tv or Interactive).
 * Nothing is memoized, so every call constructs fresh objects, including a new PreferenceStorage
 * for each cache. Combinations with no branch throw instead of returning null.
 */
package kr.co.sysavan.pinkfongid.membership.di;

import kotlin.NotImplementedError;

import android.content.Context;

import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.Market;
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage;
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage;
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache;
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache;
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.AmazonMarketRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.GoogleMarketRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon.AmazonMembershipRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google.GoogleMembershipRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive.InteractiveProductRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv.PtvProductRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemoteImpl;
import kr.co.sysavan.pinkfongid.membership.repository.market.BillingSource;
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl;
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl;
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemsSource;
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl;
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductSource;
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepository;
import kr.co.sysavan.pinkfongid.membership.source.user.UserRepositoryImpl;
import kr.co.sysavan.pinkfongid.membership.usecase.MembershipUseCase;
import kr.co.sysavan.pinkfongid.membership.usecase.ProductUseCase;
import kr.co.sysavan.pinkfongid.membership.amazon.AmazonMembershipUseCaseImpl;
import kr.co.sysavan.pinkfongid.membership.usecase.amazon.interactive.AmazonInteractiveProductUseCase;
import kr.co.sysavan.pinkfongid.membership.domain.google.GoogleMembershipUseCase;
import kr.co.sysavan.pinkfongid.membership.usecase.google.interactive.GoogleInteractiveProductUseCase;
import kr.co.sysavan.pinkfongid.membership.usecase.google.pinkfongtv.GooglePtvProductUseCase;

/**
 * Data Layer 의존성 주입을 담당한다.
 * context 등 Android 적 요소를 같이 주입 시킨다.
 */
public final class DataModule {

    /**
     * Single shared factory; the private constructor below keeps it the only instance.
     */
    public static final DataModule instance = new DataModule();

    private DataModule() {
    }

    public final Storage createStorage(Context context) {
        // Passes the application context rather than the caller's, so the storage does not keep a
        // possibly short-lived screen context alive.
        Context applicationContext = context.getApplicationContext();
        return new PreferenceStorage(applicationContext);
    }

    public final MembershipRemote createMembershipRemote(MembershipApiService apiService) {

        BaseMembershipRemote remote;
        // The market is read on every call, so the remote matches whatever market is current at
        // that moment, not at construction.
        Market market = Market.Companion.getCurrentMarket();
        switch (market) {
            case GOOGLE_PLAY:
                remote = new GoogleMembershipRemoteImpl(apiService);
                break;
            case AMAZON:
                remote = new AmazonMembershipRemoteImpl(apiService);
                break;
            default:
                // Any market value other than Google Play or Amazon reaches here and fails the
                // whole creation chain.
                throw new IllegalStateException("Market not found when initialize membership remote");
        }
        return remote;
    }

    public final ProductRemote createProductRemote(ProductApiService apiService) {

        // Server kind comes from the manager's config at call time; the same read decides the
        // product cache and product use case, so all three agree as long as the config does not
        // change between calls.
        MembershipConfig.Server server = MembershipManager.instance.getConfig().getServer();
        ProductRemote productRemote;
        if (server instanceof MembershipConfig.Server.Tv) {
            productRemote = new PtvProductRemoteImpl(apiService);
        } else if (server instanceof MembershipConfig.Server.Interactive) {
            productRemote = new InteractiveProductRemoteImpl(apiService);
        } else {
            // A server that is neither Tv nor Interactive is rejected with a message-less
            // IllegalArgumentException.
            throw new IllegalArgumentException();
        }
        return productRemote;
    }

    public final UserRemote createUserRemote() {
        // The user remote is bound to the pinkfong id held by MembershipManager when this runs.
        return new UserRemoteImpl(MembershipManager.getPinkfongId());
    }

    public final MembershipCache createMembershipCache(Context context) {
        // Each cache gets its own new storage object from createStorage, not a shared one.
        return new MembershipCacheImpl(createStorage(context));
    }

    public final MarketRemote createMarketRemote() {
        MarketRemote remote;
        Market market = Market.Companion.getCurrentMarket();
        switch (market) {
            case GOOGLE_PLAY:
                // Both market remotes wrap the same Market instance; only the implementation class
                // differs by market.
                remote = new GoogleMarketRemoteImpl(Market.Companion.getInstance());
                break;
            case AMAZON:
                remote = new AmazonMarketRemoteImpl(Market.Companion.getInstance());
                break;
            default:
                throw new IllegalStateException("Market not found when initialize market remote");
        }
        return remote;
    }

    public final UserRepository createUserSource() {
        return new UserRepositoryImpl(createUserRemote());
    }

    public final ProductCache createProductCache(Context context) {
        // The product cache also receives the server kind, the same value used to pick the product
        // remote.
        return new ProductCacheImpl(createStorage(context), MembershipManager.instance.getConfig().getServer());
    }

    public final BillingSource createMarketSource() {
        return new MarketRepositoryImpl(createMarketRemote());
    }

    public final OwnedItemsSource createOwnedItemsSource(Context context) {
        // Combines a market-specific membership remote over the shared Api membership service with
        // a fresh preference-backed cache.
        return new OwnedItemRepositoryImpl(createMembershipRemote(Api.INSTANCE.getMembershipService()),
                createMembershipCache(context));
    }

    public final ProductSource createProductSource(Context context) {
        return new ProductRepositoryImpl(createProductRemote(Api.INSTANCE.getProductService()), createProductCache(context));
    }

    /**
     * Both branches pass the same three sources (owned items, market, user), so the market only
     * selects the use-case class.
     */
    public final MembershipUseCase createMembershipUseCase(Context context) {
        MembershipUseCase membershipUseCase;
        Market market = Market.Companion.getCurrentMarket();
        switch (market) {
            case GOOGLE_PLAY:
                membershipUseCase = new GoogleMembershipUseCase(createOwnedItemsSource(context), createMarketSource(), createUserSource());
                break;
            case AMAZON:
                membershipUseCase = new AmazonMembershipUseCaseImpl(createOwnedItemsSource(context), createMarketSource(), createUserSource());
                break;
            default:
                throw new IllegalStateException("Market not found when initialize membership usecase");
        }
        return membershipUseCase;
    }

    public final ProductUseCase createProductUseCase(Context context) {
        // All four sources are built before the server check below, so their own checks run first:
        // an unknown server already throws IllegalArgumentException from createProductSource, and
        // an unknown market throws IllegalStateException from createOwnedItemsSource before the
        // switches here are reached.
        ProductSource productSource = createProductSource(context);
        OwnedItemsSource ownedItemsSource = createOwnedItemsSource(context);
        BillingSource marketSource = createMarketSource();
        UserRepository userSource = createUserSource();

        ProductUseCase product;
        MembershipConfig.Server server = MembershipManager.instance.getConfig().getServer();
        // Tv pages exist only for Google Play: for example server Tv with market AMAZON falls to
        // the default branch and throws.
        if (server instanceof MembershipConfig.Server.Tv) {
            Market market = Market.Companion.getCurrentMarket();
            switch (market) {
                case GOOGLE_PLAY:
                    product = new GooglePtvProductUseCase(productSource, ownedItemsSource, marketSource, userSource);
                    break;
                default:
                    // NotImplementedError is a Kotlin Error, not an Exception, so callers catching
                    // only Exception will not catch this case.
                    throw new NotImplementedError();
            }
        } else if (server instanceof MembershipConfig.Server.Interactive) {
            // Interactive supports both markets, each use case receiving the same four sources
            // built above.
            Market market = Market.Companion.getCurrentMarket();
            switch (market) {
                case GOOGLE_PLAY:
                    product = new GoogleInteractiveProductUseCase(productSource, ownedItemsSource, marketSource, userSource);
                    break;
                case AMAZON:
                    product = new AmazonInteractiveProductUseCase(productSource, ownedItemsSource, marketSource, userSource);
                    break;
                default:
                    throw new IllegalStateException("Market not found when initialize product usecase");
            }
        } else {
            // For a server that is neither kind, createProductSource has already thrown the same
            // exception type earlier in this method.
            throw new IllegalArgumentException();
        }
        return product;
    }
}
