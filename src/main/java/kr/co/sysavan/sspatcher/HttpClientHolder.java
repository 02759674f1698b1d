/*
 * Holds one OkHttpClient for the whole process, built once with an interceptor that can reroute
 * requests to another server. Callers that need their own timeouts get a derived client from
 * createClient. That client keeps the interceptor and shares the base client's connection pool and
 * dispatcher.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * HttpClient 의 싱글톤 제공
 */
public final class HttpClientHolder
{
    private HttpClientHolder()
    {
    }

    private static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(HttpClientHolder::toServerSetting).build();

    /**
     * The setting "sysavan.server" (a system property, e.g. http://127.0.0.1:8080) points every
     * request at that server instead, keeping its path; requests to this device stay as they are.
     */
    public static okhttp3.Response toServerSetting(Interceptor.Chain chain) throws java.io.IOException
    {
        HttpUrl url = chain.request().url();
        // The property is read on every request, so it can change at run time. An unset or
        // malformed value makes parse return null, and the request then passes through unchanged.
        HttpUrl server = HttpUrl.parse(System.getProperty("sysavan.server", ""));
        if (server == null || url.host().equals("127.0.0.1") || url.host().equals("localhost")) {
            return chain.proceed(chain.request());
        }
        // Only scheme, host and port are swapped, so a request for path /x?y=1 keeps /x?y=1 at the
        // configured server's host and port.
        HttpUrl to = url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        // The rewritten URL no longer names the original host, so that host is sent in the
        // X-Server-Host header.
        return chain.proceed(chain.request().newBuilder().url(to).header("X-Server-Host", url.host()).build());
    }

    public static OkHttpClient getSharedHttpClient()
    {
        return getHttpClient();
    }

    public static OkHttpClient getHttpClient()
    {
        return httpClient;
    }

    /**
     * Timeouts are in milliseconds. Each call builds a new client that still runs the rerouting
     * interceptor of the shared one.
     */
    public static OkHttpClient createClient(long timeoutConnectMilli, long timeoutReadMilli)
    {
        return getHttpClient().newBuilder()
                .connectTimeout(timeoutConnectMilli, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutReadMilli, TimeUnit.MILLISECONDS)
                .build();
    }

    public static final HttpClientHolder INSTANCE = new HttpClientHolder();
}
