package kr.co.sysavan.ssboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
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
import kr.co.sysavan.sspatcher.Logger

class SSBoardWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        private var TAG = "ssboard"
    }

    private var webView: WebView
    /**
     * Set whenever a load begins and cleared by onPageFinished or onReceivedError; only while it
     * is set does onPageFinished hide the failure overlay.
     */
    private var loading = false
    /**
     * Asks onPageFinished to clear history once more after the page now loading arrives, then
     * reset this.
     */
    private var clearHistoryPending = false
    private val loadingFailedLayout: RelativeLayout
    private val extraHeaders = HashMap<String, String>()
    private var closeListener: CloseListener? = null
    private var resultListener: BoardCloseListener? = null


    interface CloseListener {
        fun onClose()
    }

    init {
        addView(RelativeLayout.inflate(context, R.layout.ssboard_web_view, null))

        webView = findViewById<WebView>(R.id.wv_main)!!
        webView.setBackgroundColor(Color.BLACK)

        loadingFailedLayout = findViewById<RelativeLayout>(R.id.rl_loading_failed)!!
        findViewById<View>(R.id.btn_close)!!.setOnClickListener {
            closeListener?.onClose()
        }
        // The reload button goes through goBack, which requests the shown address again.
        findViewById<View>(R.id.btn_reload)!!.setOnClickListener {
            goBack()
        }

        setLoadingFailPageVisible(false)
    }

    @Synchronized
    fun destroy() {
        webView.destroy()
    }

    fun loadUrl(url: String, clearHistory: Boolean) {
        var url = url
        if (clearHistory) {
            // Clearing before the load still leaves the current page behind the new one in
            // history, which is why onPageFinished clears again when it finishes.
            webView.clearHistory()
            clearHistoryPending = true
        }
        loading = true
        setLoadingNowPageVisible(true)
        if (url == webView.url) {
            url = webView.url ?: ""
        }
        if (url.length > 0) {
            webView.loadUrl(url, extraHeaders)
        }
    }

    fun loadConfig(config: Config, commandListener: CloseListener) {
        val overview = "true".equals(config["overview"], ignoreCase = true)
        val overwriteUserAgent = "true".equals(config["overwriteuseragent"], ignoreCase = true)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PageClient()
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        // The overview flag sets overview mode and wide viewport together, so the page is laid out
        // wide and zoomed out to fit.
        webView.settings.loadWithOverviewMode = overview
        webView.settings.useWideViewPort = overview
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.isVerticalFadingEdgeEnabled = false
        webView.isHorizontalFadingEdgeEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        if (overwriteUserAgent) {
            webView.settings.userAgentString = "SSBoard_aos"
        }
        webView.requestFocus(View.FOCUS_DOWN)
        // Taking focus on press and release lets text fields in the page receive keyboard input;
        // returning false leaves the touch itself to the web view.
        webView.setOnTouchListener { v, event ->
            val action = event.action
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                if (!v.hasFocus()) {
                    v.requestFocus()
                }
            }
            false
        }
        webView.setBackgroundColor(Color.DKGRAY)
        webView.resumeTimers()
        closeListener = commandListener
        resultListener = config.getResultListener()

        // Listeners are stored before this load so commands from the first page already reach
        // them; true drops any earlier history.
        loadUrl(config.buildUrl(context), true)
    }

    fun goBack() {
        loading = true
        setLoadingNowPageVisible(true)
        // The address is read before goBack and then loaded again without clearing history, so the
        // view requests the page it was showing.
        val url = webView.url ?: ""
        webView.goBack()
        if (url.length > 0) {
            loadUrl(url, false)
        }
    }

    fun getCurrentUrl(): String {
        return webView.url ?: ""
    }

    override fun onDetachedFromWindow() {
        val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        im.hideSoftInputFromWindow(windowToken, 0)
        // A view reattached after this would hold a destroyed web view.
        destroy()
        super.onDetachedFromWindow()
    }


    fun setLoadingFailPageVisible(visible: Boolean) {
        loadingFailedLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setLoadingNowPageVisible(visible: Boolean) {
        findViewById<View>(R.id.rl_loading)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    inner class PageClient : WebViewClient() {
        private val TAG = "webclient"
        private var lastLoadTime: Long = 0
        private var lastUrl = ""

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Logger.debug(TAG, "onPageFinished url: " + url)
            CookieSyncManager.getInstance().sync()
            // A load that hit onReceivedError has loading already false, so the failure overlay
            // stays shown while the loading overlay below is still hidden.
            if (loading) {
                loading = false
                setLoadingFailPageVisible(false)
            }
            if (clearHistoryPending) {
                view.clearHistory()
            }
            clearHistoryPending = false
            setLoadingNowPageVisible(false)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Logger.debug(TAG, "onPageStarted url: " + url + " " + favicon)
            setLoadingNowPageVisible(true)
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.info(TAG, "onReceivedError ercode:" + errorCode + " des:" + description + " failUrl:" + failingUrl + " weburl:" + view.url)
            loading = false
            setLoadingFailPageVisible(true)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The same URL requested again within 2 seconds is only reloaded, not handled as a new request
            val now = System.currentTimeMillis()
            // Example: the same URL at 1000 ms and again at 2500 ms gives req false, since 2500 is
            // below 3000; lastLoadTime moves on every call, so quick repeats keep extending the
            // window.
            val req = !url.equals(lastUrl, ignoreCase = true) || now >= lastLoadTime + 2000
            lastLoadTime = now
            lastUrl = url

            if (req) {
                Logger.info(TAG, "urlLoading: " + url)
                if (url.startsWith("ssboard://")) {
                    handleBoardCommand(url)
                } else {
                    this@SSBoardWebView.loadUrl(url, false)
                }
            } else if (!url.startsWith("ssboard://")) {
                // A repeated board command is dropped; it is no page to load.
                this@SSBoardWebView.loadUrl(url, false)
            }
            CookieSyncManager.getInstance().sync()
            // Returning true keeps the web view from navigating on its own; normal loads go
            // through loadUrl with extraHeaders instead.
            return true
        }

        private fun handleBoardCommand(url: String) {
            val uri = Uri.parse(url)
            if (SSBoardLauncher.isLoggingEnabled) {
                Logger.debug(TAG, "processBoardCommand  host: " + uri.host + " query: " + uri.query)
                Toast.makeText(context, "" + uri.query, Toast.LENGTH_SHORT).show()
            }

            // Copied to a local so the null check and the call use the same listener.
            val listener = closeListener

            val act = getQueryParam(uri, "action")
            // Any other action, or a missing one read as empty, is ignored.
            if (act.equals("close", ignoreCase = true) && listener != null) {
                listener.onClose()
            }
        }

        fun getQueryParam(uri: Uri, name: String): String {
            return uri.getQueryParameter(name) ?: ""
        }
    }
}
