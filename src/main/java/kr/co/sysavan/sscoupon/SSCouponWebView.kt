package kr.co.sysavan.sscoupon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import java.util.Calendar
import java.util.HashMap
import kr.co.sysavan.sspatcher.Logger

class SSCouponWebView @JvmOverloads constructor(context: Context, attrSet: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrSet, defStyleAttr) {

    companion object {
        /**
         * Only read, through getLogTag, as the tag for every Logger call in this class and its
         * client.
         */
        private var TAG = "sscoupon"

        fun getLogTag(): String {
            return TAG
        }

        /**
         * Retry reuses goBack, so it reloads the URL that was showing when the button was pressed.
         */
        @JvmStatic
        private fun onCloseClick(couponView: SSCouponWebView, v: View) {
            couponView.commandListener?.onClose()
        }

        @JvmStatic
        private fun onReloadClick(couponView: SSCouponWebView, v: View) {
            couponView.goBack()
        }

        /**
         * Returning false leaves the event to the WebView's own handling; this only makes sure the
         * touched view holds focus on press and release.
         */
        private fun onTouch(v: View, me: MotionEvent?): Boolean {
            when (me?.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus()) {
                    v.requestFocus()
                }
            }
            return false
        }
    }

    /**
     * onClose is called from the close button and the close command, and onBackButtonEnabled from
     * the set command.
     */
    interface CommandListener {
        fun onClose()
        fun onBackButtonEnabled(enable: Boolean)
    }

    /**
     * True from a loadUrl or goBack call until onPageFinished or onReceivedError; onPageFinished
     * hides the failure overlay only while it is true.
     */
    private var loading = false
    /**
     * History is cleared at once in loadUrl, but the page being loaded is still added afterwards,
     * so onPageFinished clears it once more while this is set.
     */
    private var clearHistoryPending = false
    private lateinit var webView: WebView
    private lateinit var loadingFailView: RelativeLayout
    private var commandListener: CommandListener? = null
    private var resultListener: RegisterResultListener? = null
    private var checkListener: CallbackHandler? = null
    /**
     * Sent as extra HTTP headers with every load made through loadUrl.
     */
    private val extraHeaders = HashMap<String, String>()
    /**
     * Used to run command results on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * After this the WebView must not be used again, and onDetachedFromWindow calls it, so a view
     * that is detached and then attached again holds a destroyed WebView.
     */
    @Synchronized
    fun destroyWebView() {
        webView.destroy()
    }

    /**
     * Shows the loading overlay before loading, so the overlay stays up until onPageFinished hides
     * it.
     */
    fun loadUrl(url: String, clearHistory: Boolean) {
        var url = url

        if (clearHistory) {
            webView.clearHistory()
            clearHistoryPending = true
        }
        loading = true
        setLoadingNowPageVisible(true)
        if (url == webView.url) {
            url = webView.url ?: ""
        }
        // A missing query parameter yields "", which loads nothing but still leaves loading set
        // and the loading overlay visible.
        if (url.length > 0) {
            webView.loadUrl(url, extraHeaders)
        }
    }

    /**
     * Both flags are true only when the value is "true" in any case; a missing key or any other
     * value gives false.
     */
    fun initialize(cfg: CouponParams, commandListener: CommandListener) {
        val overview = "true".equals(cfg.get("overview"), true)
        val overwriteUserAgent = "true".equals(cfg.get("overwriteuseragent"), true)

        val webView = this.webView
        webView.getSettings().setJavaScriptEnabled(true)
        webView.setWebViewClient(CouponWebViewClient())
        webView.getSettings().setDatabaseEnabled(true)
        webView.getSettings().setDomStorageEnabled(true)
        webView.getSettings().setSupportZoom(false)
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)
        webView.getSettings().setSupportMultipleWindows(true)
        // Overview mode and a wide viewport are switched on together, so pages are fitted to the
        // screen width only when overview is set.
        webView.getSettings().setLoadWithOverviewMode(overview)
        webView.getSettings().setUseWideViewPort(overview)
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        webView.setVerticalFadingEdgeEnabled(false)
        webView.setHorizontalFadingEdgeEnabled(false)
        webView.setVerticalScrollBarEnabled(false)
        webView.setHorizontalScrollBarEnabled(false)
        if (overwriteUserAgent) {
            webView.getSettings().setUserAgentString("SSCoupon_aos")
        }
        webView.requestFocus(View.FOCUS_DOWN)
        // Only the shared focus handler runs; scrolling and taps still reach the page because it
        // returns false.
        webView.setOnTouchListener({ v, me -> onTouch(v, me) })
        webView.setBackgroundColor(Color.DKGRAY)
        // Timers are resumed here so that JavaScript timers run on a freshly set up view.
        webView.resumeTimers()
        this.commandListener = commandListener
        resultListener = cfg.resultListener
        checkListener = cfg.callback

        loadUrl(String.format("%s?%s", cfg["url"], cfg.buildQueryString(getContext())), true)
    }

    // Steps back in history and then reloads the page that was shown before
    fun goBack() {
        loading = true
        setLoadingNowPageVisible(true)
        // The URL is read before goBack because the captured value is what gets loaded again
        // afterwards; with no current URL, only goBack happens.
        var url = webView.url
        if (url == null) {
            url = ""
        }
        webView.goBack()
        if (url.length > 0) {
            this.loadUrl(url, false)
        }
    }

    fun getCurrentUrl(): String {
        var url = webView.url
        if (url == null) {
            url = ""
        }
        return url
    }

    override fun onDetachedFromWindow() {
        (getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(getWindowToken(), 0)
        destroyWebView()
        super.onDetachedFromWindow()
    }

    fun setLoadingFailPageVisible(vis: Boolean) {
        loadingFailView.setVisibility(if (vis) View.VISIBLE else View.GONE)
    }

    fun setLoadingNowPageVisible(vis: Boolean) {
        // Looked up on each call; the !! throws if the inflated layout lacks rl_loading_now.
        findViewById<View>(R.id.rl_loading_now)!!.setVisibility(if (vis) View.VISIBLE else View.GONE)
    }

    /**
     * Runs after the property initializers above, so mainHandler and extraHeaders already exist
     * when the buttons are wired.
     */
    init {
        val vLayout = View.inflate(context, R.layout.sscoupon_webview, null)
        addView(vLayout)
        webView = findViewById<WebView>(R.id.wv_main)!!
        webView.setBackgroundColor(Color.BLACK)
        loadingFailView = findViewById<RelativeLayout>(R.id.rl_loading_failed)!!
        findViewById<View>(R.id.btn_close)!!.setOnClickListener({ view -> onCloseClick(this, view) })
        findViewById<View>(R.id.btn_retry)!!.setOnClickListener({ view -> onReloadClick(this, view) })
        setLoadingFailPageVisible(false)
    }

    inner class CouponWebViewClient : WebViewClient() {
        private val tag = "webclient"
        /**
         * Together with lastUrl, this remembers the previous navigation for the two-second
         * duplicate check in shouldOverrideUrlLoading.
         */
        private var lastRequestTime: Long = 0
        private var lastUrl = ""

        /**
         * A missing parameter becomes "", so callers can compare it and check its length without
         * null checks.
         */
        fun getQueryParam(uri: Uri, key: String): String {
            return uri.getQueryParameter(key) ?: ""
        }

        /**
         * Unknown or missing actions are ignored; the toast with the raw query is shown only while
         * CouponManager.isEnabled() is true.
         */
        private fun handleCouponCommand(url: String?) {
            val uri = Uri.parse(url)
            if (CouponManager.isEnabled()) {
                Logger.debug(getLogTag(), "processCouponCommand  host: " + uri.getHost() + " query: " + uri.getQuery())
                Toast.makeText(this@SSCouponWebView.getContext(), "" + uri.getQuery(), Toast.LENGTH_SHORT).show()
            }
            val action = getQueryParam(uri, "action")
            if ("register".equals(action, ignoreCase = true)) {
                val result = getQueryParam(uri, "status")
                val nextUrl = getQueryParam(uri, "next_url")
                val itemId = getQueryParam(uri, "item_id")
                val couponCode = getQueryParam(uri, "coupon_code")

                // The result is handled on the UI thread, where the coupon is saved and the next
                // page may be loaded.
                mainHandler.post { onRegisterResult(result, couponCode, itemId, this@SSCouponWebView, nextUrl) }
            } else if ("close".equals(action, ignoreCase = true)) {
                commandListener?.onClose()
            } else if ("set".equals(action, ignoreCase = true)) {
                val enableBack = getQueryParam(uri, "enable_backbutton")
                val loadUrl = getQueryParam(uri, "load_url")

                // The back button is enabled unless enable_backbutton is "false" in any case, so a
                // missing parameter enables it.
                commandListener?.onBackButtonEnabled(!"false".equals(enableBack, ignoreCase = true))
                if (loadUrl.length > 0) {
                    mainHandler.post { loadUrlOnUi(this@SSCouponWebView, loadUrl) }
                }
            } else if ("check_alreadyused".equals(action, ignoreCase = true)) {
                val couponCode = getQueryParam(uri, "coupon_code")
                val itemId = getQueryParam(uri, "item_id")
                val yesNextUrl = getQueryParam(uri, "yes_next_url")
                val noNextUrl = getQueryParam(uri, "no_next_url")
                // hasCoupon is computed before the callback; a null listener or a return value
                // other than true falls back to loading yes_next_url or no_next_url.
                val hasCoupon = CouponManager.hasCoupon(couponCode)
                if (CouponManager.isEnabled()) {
                    Toast.makeText(this@SSCouponWebView.getContext(), "hasCoupon : " + hasCoupon, Toast.LENGTH_SHORT).show()
                }
                val checkListener = this@SSCouponWebView.checkListener
                if (checkListener?.onCheckCoupon(
                        this@SSCouponWebView, couponCode, itemId, yesNextUrl, noNextUrl) != true) {
                    if (hasCoupon) {
                        this@SSCouponWebView.loadUrl(yesNextUrl, false)
                    } else {
                        this@SSCouponWebView.loadUrl(noNextUrl, false)
                    }
                }
            }
        }

        /**
         * Only status "success" in any case stores a coupon, stamped with the current time in
         * milliseconds; any other status, including "", counts as a failure. If no resultListener
         * is set, or it returns false, nextUrl is loaded.
         */
        private fun onRegisterResult(result: String, couponCode: String, itemId: String, webview: SSCouponWebView, nextUrl: String) {
            var handled = false
            if ("success".equals(result, ignoreCase = true)) {
                val coupon = CouponManager.Coupon(couponCode, itemId, Calendar.getInstance().getTimeInMillis())
                CouponManager.saveCoupon(coupon)
                handled = webview.resultListener?.onRegisterResultSuccess(webview, coupon, nextUrl) ?: false
            } else {
                handled = webview.resultListener?.onRegisterResultFailed(webview, result, nextUrl) ?: false
            }
            if (!handled) {
                webview.loadUrl(nextUrl, false)
            }
        }

        private fun loadUrlOnUi(webView: SSCouponWebView, url: String) {
            webView.loadUrl(url, false)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Logger.debug(getLogTag(), "onPageFinished url: " + url)
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync()
            if (loading) {
                loading = false
                this@SSCouponWebView.setLoadingFailPageVisible(false)
            }
            // Clears the history only after the page begun by a clearing loadUrl has finished, so
            // that page does not stay as a back entry.
            if (clearHistoryPending) {
                view.clearHistory()
            }
            clearHistoryPending = false
            this@SSCouponWebView.setLoadingNowPageVisible(false)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.debug(getLogTag(), "onPageStarted url: " + url + " " + favicon)
            this@SSCouponWebView.setLoadingNowPageVisible(true)
        }

        /**
         * Setting loading to false here means the onPageFinished that may follow the error leaves
         * the failure overlay shown and only hides the loading overlay.
         */
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.info(getLogTag(), "onReceivedError ercode:$errorCode des:$description failUrl:$failingUrl weburl:" + view.url)
            loading = false
            this@SSCouponWebView.setLoadingFailPageVisible(true)
        }

        /**
         * Always returns true, so the WebView never navigates by itself. For example, the same URL
         * at 1000 ms and again at 2500 ms is within 2000 ms, so the second request skips command
         * handling and goes straight to loadUrl.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val now = System.currentTimeMillis()
            // The same URL requested again within 2 seconds is loaded directly instead of being processed
            var notFilter = !(url.equals(lastUrl, ignoreCase = true) && now < lastRequestTime + 2000)
            lastRequestTime = now
            lastUrl = url
            if (notFilter) {
                Logger.info(getLogTag(), "urlLoading: " + url)

                if (url.startsWith("sscoupon://")) {
                    handleCouponCommand(url)
                } else {
                    this@SSCouponWebView.loadUrl(url, false)
                }
            } else {
                this@SSCouponWebView.loadUrl(url, false)
            }
            CookieSyncManager.getInstance().sync()
            return true
        }
    }
}
