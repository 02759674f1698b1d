package kr.co.sysavan.pinkfongid.membership.data.source.remote;

import java.util.concurrent.TimeUnit;

import kotlin.UninitializedPropertyAccessException;

import kr.co.sysavan.pinkfongid.membership.MembershipConfig;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService;
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds process-wide Retrofit services. initServices must run before either getter, or the getters
 * throw UninitializedPropertyAccessException.
 */
public final class Api {
    /**
     * These are mutable statics: the setters can replace a service at any time for every caller.
     */
    public static MembershipApiService MEMBERSHIP;
    public static ProductApiService PRODUCT;
    public static final Api INSTANCE = new Api();

    private Api() {
    }

    /**
     * Each call builds its own OkHttpClient. Both services take their timeout, in milliseconds,
     * from getServer(), even though the membership service uses a different base URL.
     */
    private final Retrofit.Builder createBaseRetrofitBuilder(MembershipConfig membershipConfig) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Bodies and headers carry tokens and receipts, so they are not logged.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        return new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .addInterceptor(loggingInterceptor)
                        .addInterceptor(kr.co.sysavan.sspatcher.HttpClientHolder::toServerSetting)
                        .connectTimeout(membershipConfig.getServer().getTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(membershipConfig.getServer().getTimeout(), TimeUnit.MILLISECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create());
    }

    public final MembershipApiService getMembershipService() {
        MembershipApiService membershipApiService = MEMBERSHIP;
        if (membershipApiService != null) {
            return membershipApiService;
        }
        throw new UninitializedPropertyAccessException("lateinit property MEMBERSHIP has not been initialized");
    }

    public final ProductApiService getProductService() {
        ProductApiService productApiService = PRODUCT;
        if (productApiService != null) {
            return productApiService;
        }
        throw new UninitializedPropertyAccessException("lateinit property PRODUCT has not been initialized");
    }

    public final void initServices(MembershipConfig membershipConfig) {
        // Calling this again replaces both services with new clients built from the given config.
        setMembershipService(createBaseRetrofitBuilder(membershipConfig).baseUrl(membershipConfig.getMembershipServer().getUrl()).build().create(MembershipApiService.class));
        setProductService(createBaseRetrofitBuilder(membershipConfig).baseUrl(membershipConfig.getServer().getUrl()).build().create(ProductApiService.class));
    }

    public final void setMembershipService(MembershipApiService membershipApiService) {
        MEMBERSHIP = membershipApiService;
    }

    public final void setProductService(ProductApiService productApiService) {
        PRODUCT = productApiService;
    }
}
