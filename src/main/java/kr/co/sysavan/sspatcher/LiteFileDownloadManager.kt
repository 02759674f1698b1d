/*
 * Downloads one URL's body into memory with OkHttp on a background coroutine and reports the
 * outcome to a listener on the main dispatcher. The caller builds the manager with a URL, which
 * also turns on gzip, sets a listener and an optional retry limit, then calls start. Each attempt
 * writes its status code, success and timeout flags into shared fields. A failed attempt is
 * retried until the retry counter passes maxRetry. The callback reads those fields, and data or
 * text then hold the last successful body.
 */
package kr.co.sysavan.sspatcher

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * File Download Manager.
 * It supports gzipped content if you use [LiteFileDownloadManager.LiteFileDownloadManager(String)].
 */
class LiteFileDownloadManager() {

    /**
     * Elapsed milliseconds of the latest attempt: connectTime runs from before the request is
     * built until the response headers return, and readTime covers decompressing and reading the
     * whole body.
     */
    class Timings {
        var connectTime = 0L
        var readTime = 0L
    }

    /**
     * The no-argument constructor leaves url empty and gzip off, so this is the only path in this
     * class that sets a URL.
     */
    constructor(url: String): this() {
        this.url = url
        acceptGzip = true
    }

    private var acceptGzip = false

    private var url = ""

    /**
     * When either value differs from its default, start builds a dedicated client with these
     * timeouts instead of the shared one.
     */
    private var connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS
    private var readTimeout = DEFAULT_READ_TIMEOUT_MS

    /**
     * Returns -1 if not connected.
     */
    private var statusCode = -1
    /**
     * Only a successful attempt assigns this, so a later failed download keeps the previous bytes.
     */
    var data: ByteArray = ByteArray(0)
        private set

    @Throws(IOException::class)
    fun readAll(inputStream: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = inputStream.read(buffer)
            if (read == -1) {
                break
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * Called once per start, on Dispatchers.Main, after all attempts end.
     */
    interface DownloadListener {
        fun onFinished(statusCode: Int, downloadSuccessful: Boolean, timeouted: Boolean)
    }

    /**
     * Count of retry.
     */
    private var maxRetry = 1
    private var retryCount = 0
    /**
     * 상태 코드가 downloadSuccess 아닐 때 retry 한다.
     */
    fun setMaxRetry(maxRetry: Int) {
        this.maxRetry = maxRetry
    }

    /**
     * Decodes the current data as UTF-8 on each access.
     */
    val text: String
        get() = String(data, Charsets.UTF_8)
    private var listener: DownloadListener? = null

    fun setListener(l: DownloadListener) {
        listener = l
    }

    private var downloadSuccessful = false
    private var downloadTimeouted = false

    /**
     * Runs the attempts on Dispatchers.IO because execute blocks, then hops to Main for the
     * callback.
     */
    fun start() {
        retryCount = 0
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.IO) {
                while(true) {
                    /**
                     * Download Successful: 성공적 읽기가 만료가 아니어야 한다. 서버가 뭔가 응답해야 한다.
                     */
                    var downloadSuccessful = false
                    // These per-attempt locals start as a failure and are copied into the fields
                    // only after cleanup.
                    var downloadTimeouted = false
                    var statusCode = -1
                    var inputStream: InputStream? = null
                    var responseBody: ResponseBody? = null
                    try {
                        val tick = System.currentTimeMillis()
                        val cl = client.let {
                            if (connectionTimeout != DEFAULT_CONNECTION_TIMEOUT_MS || readTimeout != DEFAULT_READ_TIMEOUT_MS) {
                                HttpClientHolder.createClient(connectionTimeout.toLong(), readTimeout.toLong())
                            } else {
                                it
                            }
                        }
                        val reqBuilder = Request.Builder()
                                .url(url)
                                .cacheControl(CacheControl.FORCE_NETWORK)
                        if (acceptGzip) {
                            reqBuilder.header("Accept-Encoding", "gzip")
                        }
                        val request = reqBuilder.build()
                        val call = cl.newCall(request)
                        // Blocks until headers arrive; connection failures throw here and are
                        // handled by the catch blocks below.
                        val response = call.execute()
                        statusCode = response.code()
                        // Taken for every reply, so the finally below closes a non-2xx one too.
                        responseBody = response.body()
                        timings.connectTime = System.currentTimeMillis() - tick
                        // A non-2xx code leaves downloadSuccessful false, so the attempt counts as
                        // failed and may be retried.
                        if (response.isSuccessful) {
                            val readTick = System.currentTimeMillis()
                            inputStream = responseBody?.byteStream()
                            // A response without a body also leaves the attempt marked failed.
                            if (responseBody != null && inputStream != null) {
                                run {
                                    val encoding = response.header("Content-Encoding")
                                        // The body is unwrapped only when the server declares
                                        // gzip; if GZIPInputStream cannot be built, the raw stream
                                        // is read instead.
                                        val bodyStream = if (encoding != null && encoding.equals("gzip", ignoreCase = true)) {
                                            try {
                                                GZIPInputStream(inputStream)
                                            } catch (e: Exception) {
                                                Logger.error("sspatcher", "", e)
                                                inputStream
                                            }
                                        } else {
                                            inputStream
                                        }
                                    data = readAll(bodyStream)
                                }
                                downloadSuccessful = true
                                timings.readTime = System.currentTimeMillis() - readTick
                                downloadTimeouted = false
                            }
                        }
                    } catch(e: SocketTimeoutException) {
                        // Separates a timeout from other failures so the listener can tell them
                        // apart.
                        downloadTimeouted = true
                        downloadSuccessful = false
                    } catch (e: Exception) {
                        // Any other exception is logged, and the attempt fails without the timeout
                        // flag.
                        Logger.error("sspatcher", "", e)
                    } finally {
                        try {
                            // Each close has its own try, so a failure closing the stream still
                            // lets the body close.
                            inputStream?.close()
                        } catch (e: Exception) {
                            Logger.error("sspatcher", "", e)
                        }
                        try {
                            responseBody?.close()
                        } catch (e: Exception) {
                            Logger.error("sspatcher", "", e)
                        }
                    }
                    // The counter starts at 0 on each call to start. With maxRetry = 1, one
                    // failure retries and a second failure stops, which gives two attempts in all.
                    retryCount++
                    this@LiteFileDownloadManager.downloadSuccessful = downloadSuccessful
                    this@LiteFileDownloadManager.downloadTimeouted = downloadTimeouted
                    this@LiteFileDownloadManager.statusCode = statusCode
                    // Only failures retry; a success always breaks out.
                    if (downloadSuccessful.not()) {
                        if (retryCount <= maxRetry) {
                            Logger.error("sspatcher", String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", retryCount, maxRetry, url))
                            continue
                        }
                    }
                    break
                }
            }
            // Runs after withContext returns, so it sees the field values from the final attempt.
            launch(Dispatchers.Main) {
                listener?.onFinished(statusCode, downloadSuccessful, downloadTimeouted)
            }
        }
    }

    private val timings = Timings()

    companion object {
        // Created once and shared by every instance that keeps the default timeouts.
        private val client: OkHttpClient = HttpClientHolder.createClient(DEFAULT_CONNECTION_TIMEOUT_MS.toLong(), DEFAULT_READ_TIMEOUT_MS.toLong())

        const val BUFFER_SIZE = 4096

        const val DEFAULT_CONNECTION_TIMEOUT_MS = 10_000
        const val DEFAULT_READ_TIMEOUT_MS = 10_000
    }
}
