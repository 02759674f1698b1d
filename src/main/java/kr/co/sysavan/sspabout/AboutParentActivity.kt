/*
 * Shows one web page in a WebView, with a close button, and picks its mode from the launching
 * intent. With type "new", the title extra picks a PageType that sets the title, header and close
 * images by language, and the url extra loads directly with no connectivity check. Otherwise a url
 * from the extras loads only when Wi-Fi or mobile is active, after a language parameter from the
 * device locale is added. ParentUrlClient keeps http and https in the WebView and sends other
 * schemes to outside apps, and the lifecycle overrides pause, resume and destroy the WebView.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import java.util.Locale

open class AboutParentActivity : Activity() {

    /**
     * Holds the URL as loaded, including any language parameter added in onCreate; it stays empty
     * when nothing was loaded.
     */
    var url = ""
    /**
     * This stays TO_PARENT unless the "new" path sets it from the title extra.
     */
    private var pageType = PageType.TO_PARENT

    enum class PageType {
        TO_PARENT, HELP, NOTICE, PRIVACY, TERMS
    }

    private fun applyPageImages(type: PageType, lang: String) {
        // Only the exact code ko picks the Korean images; any other code, e.g. ja, gets the
        // English set, and every type other than PRIVACY and TERMS uses the notice image.
        val isKo: Boolean = lang == "ko"
        val imageRes: Int = if (isKo) when (type) {
            PageType.PRIVACY -> R.drawable.privacyKo
            PageType.TERMS -> R.drawable.termsKo
            else -> R.drawable.noticeKo
        } else when (type) {
            PageType.PRIVACY -> R.drawable.privacyEn
            PageType.TERMS -> R.drawable.termsEn
            else -> R.drawable.noticeEn
        }
        findViewById<ImageView>(R.id.titleImage).setImageResource(imageRes)

        // 헤더와 닫기 버튼 이미지도 설정한다.
        findViewById<ImageView>(R.id.headerView).setImageResource(R.drawable.headerImage)
        findViewById<ImageView>(R.id.closeButton).setImageResource(R.drawable.closeIcon)
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo ?: return false

        val type    = ni.type
        val subType = ni.subtype

        return type == ConnectivityManager.TYPE_WIFI ||
               type == ConnectivityManager.TYPE_MOBILE && subType != 0
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_about_parent)

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = ParentUrlClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val argsIntent = intent
        if (argsIntent != null) {
            val type = argsIntent.getStringExtra("type")
            if (type == "new") {
                pageType = when (argsIntent.getStringExtra("title")) {
                    "privacy" -> PageType.PRIVACY
                    "terms" -> PageType.TERMS
                    else -> PageType.NOTICE
                }

                // The lang extra, when present, overrides the device language for image choice
                // only.
                applyPageImages(pageType, argsIntent.getStringExtra("lang") ?: Locale.getDefault().language)

                // No network check or toast happens on this path; a missing url extra leaves the
                // WebView empty.
                val newUrl = argsIntent.getStringExtra("url")
                if (newUrl != null) {
                    url = newUrl
                    webView.loadUrl(url)
                }

            } else {
                val bundleExtras = argsIntent.extras
                if (bundleExtras != null) {
                    if (!isNetworkAvailable()) {
                        Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show()
                    } else {
                        val oldUrl = bundleExtras.getString("url")
                        if (oldUrl != null) {
                            url = oldUrl
                            val lang = Locale.getDefault().language
                            // e.g. with device language en, a URL ending ?a=1 gets &language=en
                            // appended, one with no ? gets ?language=en, and one with ? that
                            // already holds language= stays unchanged.
                            url = if (url.contains("?")) {
                                if (!url.contains("language=")) "$url&language=$lang" else url
                            } else {
                                "$url?language=$lang"
                            }
                            webView.loadUrl(url)
                        }
                    }
                }
            }
        }

        val self = this

        // 닫기 버튼
        findViewById<View>(R.id.closeButton).setOnClickListener { v ->
            closeActivity(self, v)
        }
    }

    override fun onDestroy() {
        // Activity 소멸 시 WebView 해제
        findViewById<WebView?>(R.id.webView)?.destroy()
        // The WebView is destroyed before super.onDestroy, while it can still be found by
        // findViewById.
        super.onDestroy()
    }

    override fun onPause() {
        // pauseTimers affects every WebView in the process, so onResume must call resumeTimers to
        // restart them.
        findViewById<WebView?>(R.id.webView)?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        findViewById<WebView?>(R.id.webView)?.resumeTimers()
        super.onResume()
    }

    // ----------------------------------------------------------------
    // ParentUrlClient — http/https 이외 스킴 처리
    // ----------------------------------------------------------------
    private inner class ParentUrlClient : WebViewClient() {
        /**
         * The routing matches ExternalUrlClient, except that mailto drafts carry no prefilled body
         * text.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)

            when {
                // With no app for the link (a tablet has no dialer), the tap does nothing.
                url.startsWith("sms:") -> {
                    try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                url.startsWith("tel:") -> {
                    try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                url.startsWith("mailto:") -> {
                    try { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                else -> {
                    return try {
                        startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    }
                }
            }
        }
    }

    companion object {
        private fun closeActivity(activity: AboutParentActivity, v: View) {
            activity.finish()
        }
    }
}
