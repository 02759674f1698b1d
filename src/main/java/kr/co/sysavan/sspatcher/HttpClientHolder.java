package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * HttpClient 의 싱글톤 제공
 */
public final class HttpClientHolder
{
    private HttpClientHolder()
    {
    }

    /**
     * One client for the whole process, so connections and threads are reused.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static OkHttpClient getSharedHttpClient()
    {
        return INSTANCE.getHttpClient();
    }

    public final OkHttpClient getHttpClient()
    {
        return httpClient;
    }

    /**
     * newBuilder keeps the shared client's connection pool and dispatcher and changes only the two
     * timeouts. Both are in milliseconds; 0 means no timeout.
     */
    public final OkHttpClient createClient(long timeoutConnectMilli, long timeoutReadMilli)
    {
        return INSTANCE.getHttpClient().newBuilder()
                .connectTimeout(timeoutConnectMilli, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutReadMilli, TimeUnit.MILLISECONDS)
                .build();
    }

    public static final HttpClientHolder INSTANCE = new HttpClientHolder();
}
