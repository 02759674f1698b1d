package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.Map;

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse;
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse;
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse;

/**
 * Every path starts with "/", so Retrofit resolves it from the host root and drops any path in the
 * base URL.
 */
public interface MembershipApiService {
    @GET("/api/iapreceipt/v1/delete_iapreceipts/{market_name}")
    @Headers({"Content-Type: application/json"})
    Object deleteIapReceipts(@Path("market_name") String marketName, @Query("rg_token") String rgToken, @Query("owner_uid") Long ownerUid, Continuation<? super DeleteOwnedItemsResponse> continuation);

    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}/{rg_token}")
    @Headers({"Content-Type: application/json"})
    Object getOwnedIAPItemsWithRgToken(@Path("market_name") String marketName, @Path("package_name") String packageName, @Path("rg_token") String rgToken, @Query("show_all") boolean showAll, Continuation<? super OwnedItemResponse> continuation);

    /**
     * Amazon and Google share this endpoint. Only the body type, and thus its JSON shape, differs.
     */
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    @Headers({"Content-Type: application/json"})
    Object registerAmazonReceipts(@HeaderMap Map<String, String> headers, @Path("market_name") String marketName, @Path("package_name") String packageName, @Body IAPReceipts.Amazon amazon, Continuation<? super RegisterResponse> continuation);

    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    @Headers({"Content-Type: application/json"})
    Object registerGoogleReceipts(@HeaderMap Map<String, String> headers, @Path("market_name") String marketName, @Path("package_name") String packageName, @Body IAPReceipts.Google google, Continuation<? super RegisterResponse> continuation);

    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}")
    @Headers({"Content-Type: application/json"})
    Object getOwnedIAPItems(@HeaderMap Map<String, String> headers, @Path("market_name") String marketName, @Path("package_name") String packageName, @Query("show_all") boolean showAll, Continuation<? super OwnedItemResponse> continuation);
}
