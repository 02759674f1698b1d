/*
 * Shows a tabbed about screen in which one WebView displays one of four pages whose URLs come from
 * the launching intent's extras. Two copies of the tab strip, one under rootPort and one under
 * rootLand, are shown or hidden by orientation. onCreate reads the URLs only when a connection is
 * active, loads the notice page, and wires both tab copies to onTabClicked, which switches the
 * page and title icon and logs an event. selectedTabId is the shared state that lets
 * updateLayoutForOrientation light the same tab again after rotation. ExternalUrlClient keeps http
 * and https in the WebView and hands other schemes to outside apps.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.WebLogManager
import java.util.Locale

class AboutActivity : Activity() {

    /**
     * Resource id of the lit tab; it is 0 until onCreate sets it to tabNotice, which happens
     * before the first layout pass reads it.
     */
    private var selectedTabId = 0
    /**
     * These page URLs stay empty when the intent has no extras or there is no network, and a tap
     * on the matching tab then skips loading and leaves the WebView on its current page.
     */
    private var recommendUrl      = ""
    private var noticeUrl         = ""
    private var staffUrl          = ""
    private var ssbooksUrl        = ""

    // 현재 orientation 에 맞는 root 레이아웃에서 탭 뷰를 찾는다
    private fun findTabView(id: Int): View {
        val rootPort = findViewById<RelativeLayout>(R.id.rootPort)
        val rootLand = findViewById<RelativeLayout>(R.id.rootLand)
        // The visibility of rootPort decides which copy is searched, so this depends on
        // updateLayoutForOrientation having hidden one root: in landscape rootPort is GONE and the
        // lookup goes to rootLand.
        return if (rootPort.visibility == View.VISIBLE) {
            rootPort.findViewById(id)
        } else {
            rootLand.findViewById(id)
        }
    }

    // 특정 root 레이아웃 안에서 subview 를 찾는다
    private fun findChildView(rootId: Int, id: Int): View {
        // The search is scoped to one root because both roots hold views with the same ids, and a
        // plain findViewById on the activity returns only the first match.
        return findViewById<View>(rootId).findViewById(id)
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = cm.activeNetworkInfo ?: return false

        val type    = ni.type
        val subType = ni.subtype

        // && binds tighter than ||, so Wi-Fi always counts as online, while mobile counts only
        // when its subtype is nonzero; any other network type gives false.
        return type == ConnectivityManager.TYPE_WIFI ||
               type == ConnectivityManager.TYPE_MOBILE && subType != 0
    }

    private fun updateLayoutForOrientation() {
        // 현재 보이는 root의 탭 선택 해제
        findTabView(R.id.tabRecommend).isSelected = false
        findTabView(R.id.tabNotice).isSelected = false
        findTabView(R.id.tabStaff).isSelected = false
        findTabView(R.id.tabSsbooks).isSelected = false

        // The deselection above runs before the roots swap, so it clears the copy that was visible
        // until now, and that copy holds no stale highlight when it is shown again.
        val hideId: Int
        // Exactly one root is left visible and the other is made GONE; findTabView relies on this
        // to pick the right copy.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<View>(R.id.rootLand).visibility = View.VISIBLE
            hideId = R.id.rootPort
        } else {
            findViewById<View>(R.id.rootPort).visibility = View.VISIBLE
            hideId = R.id.rootLand
        }
        findViewById<View>(hideId).visibility = View.GONE

        // topBar/bottomBar를 RelativeLayout의 맨 앞으로 올린다.
        val tabContainer = findViewById<RelativeLayout>(R.id.tabContainer)
        // bottomBar is moved last, so it ends up above topBar and both end up above the other
        // children of tabContainer.
        tabContainer.bringChildToFront(findViewById(R.id.topBar))
        tabContainer.bringChildToFront(findViewById(R.id.bottomBar))

        // 현재 선택된 탭을 새 orientation에서 다시 점등.
        findTabView(selectedTabId).isSelected = true
    }

    /**
     * By Android rules this runs instead of a restart only for changes the manifest lets the
     * activity handle; the WebView and its page are then kept, and only the visible root is
     * switched.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation()
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // This is set before updateLayoutForOrientation, which selects this tab, so the notice tab
        // is lit at start to match the notice page loaded below.
        selectedTabId = R.id.tabNotice
        setContentView(R.layout.activity_about)

        val webView = findViewById<WebView>(R.id.webView)
        webView.webViewClient = ExternalUrlClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // LOAD_NO_CACHE makes each page load come from the network rather than the WebView cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // This must run after setContentView because it looks up both roots; it also hides one
        // root, which findTabView needs before any tab lookup.
        updateLayoutForOrientation()

        val argsIntent = intent
        if (argsIntent != null) {
            val bundleExtras = argsIntent.extras
            if (bundleExtras != null) {
                // Offline, the URL fields keep their empty values and a toast is shown, so later
                // tab taps change only the title icon and the logged event.
                if (isNetworkAvailable()) {
                    recommendUrl = bundleExtras.getString("recommend_url") ?: ""
                    noticeUrl    = bundleExtras.getString("notice_url")    ?: ""
                    staffUrl     = bundleExtras.getString("staff_url")     ?: ""
                    ssbooksUrl   = bundleExtras.getString("ssbooks_url")   ?: ""

                    if (noticeUrl.isNotEmpty()) {
                        webView.loadUrl(noticeUrl)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_network), Toast.LENGTH_LONG).show()
                }
            }
        }

        val self = this

        // 닫기 버튼
        findViewById<View>(R.id.closeButton).setOnClickListener { v ->
            closeActivity(self, v)
        }

        // 탭 클릭 리스너 — orientation마다 같은 ID가 두 개씩 존재하므로 각 root에 모두 등록
        // (한쪽은 항상 GONE 상태지만 클릭 리스너는 GONE view에도 등록해야 orientation 전환 후 동작)
        val tabClickListener = View.OnClickListener { v -> onTabClicked(self, webView, v) }
        findChildView(R.id.rootPort, R.id.tabRecommend).setOnClickListener(tabClickListener)
        findChildView(R.id.rootPort, R.id.tabNotice).setOnClickListener(tabClickListener)
        findChildView(R.id.rootPort, R.id.tabStaff).setOnClickListener(tabClickListener)
        findChildView(R.id.rootPort, R.id.tabSsbooks).setOnClickListener(tabClickListener)
        findChildView(R.id.rootLand, R.id.tabRecommend).setOnClickListener(tabClickListener)
        findChildView(R.id.rootLand, R.id.tabNotice).setOnClickListener(tabClickListener)
        findChildView(R.id.rootLand, R.id.tabStaff).setOnClickListener(tabClickListener)
        findChildView(R.id.rootLand, R.id.tabSsbooks).setOnClickListener(tabClickListener)
    }

    override fun onPause() {
        // pauseTimers acts on all WebViews in the process, not just this one, so the matching
        // resumeTimers in onResume is needed to restart them.
        findViewById<WebView?>(R.id.webView)?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        findViewById<WebView?>(R.id.webView)?.resumeTimers()
        super.onResume()
    }

    // ----------------------------------------------------------------
    // ExternalUrlClient — http/https 이외 스킴 처리
    // ----------------------------------------------------------------
    private inner class ExternalUrlClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the page itself; returning true marks the link as
         * handled elsewhere, so the WebView stays on the current page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false
            }

            // This browsable VIEW intent, tagged with this package under
            // Browser.EXTRA_APPLICATION_ID, is used only by the final branch; sms, tel and mailto
            // build their own intents.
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
                    val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    // The mail draft body is prefilled with the package, version, device and
                    // storage text from buildInfo.
                    mailIntent.putExtra(Intent.EXTRA_TEXT, buildInfo(view.context))
                    try { startActivity(mailIntent) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                else -> {
                    // For any other scheme, a missing handler returns false, so the WebView then
                    // tries to load the URL itself.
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
        private fun closeActivity(activity: AboutActivity, v: View) {
            activity.finish()
        }

        /**
         * The handler clears all four tabs in the visible root, lights the tapped view and stores
         * its id so a rotation can light it again; the id then picks the URL, title icon and event
         * key.
         */
        private fun onTabClicked(activity: AboutActivity, webView: WebView, v: View) {
            val tabIcon = activity.findViewById<ImageView>(R.id.titleImage)
            val resId   = v.id
            var logKey  = ""

            activity.findTabView(R.id.tabRecommend).isSelected = false
            activity.findTabView(R.id.tabNotice).isSelected = false
            activity.findTabView(R.id.tabStaff).isSelected = false
            activity.findTabView(R.id.tabSsbooks).isSelected = false

            v.isSelected = true
            activity.selectedTabId = resId

                // An id outside the four tabs matches no branch, so no page loads and logKey keeps
                // its initial value when it is logged; a tab with an empty URL still changes the
                // icon and logs its key.
                when (resId) {
                    R.id.tabRecommend -> {
                        if (activity.recommendUrl.isNotEmpty()) {
                            webView.loadUrl(activity.recommendUrl)
                        }
                        tabIcon.setImageResource(R.drawable.drawableRecommend)
                        logKey = "ab_recommend"
                    }
                    R.id.tabNotice -> {
                        if (activity.noticeUrl.isNotEmpty()) {
                            webView.loadUrl(activity.noticeUrl)
                        }
                        tabIcon.setImageResource(R.drawable.drawableNotice)
                        logKey = "ab_notice"
                    }
                    R.id.tabStaff -> {
                        if (activity.staffUrl.isNotEmpty()) {
                            webView.loadUrl(activity.staffUrl)
                        }
                        tabIcon.setImageResource(R.drawable.drawableStaff)
                        logKey = "ab_staff"
                    }
                    R.id.tabSsbooks -> {
                        if (activity.ssbooksUrl.isNotEmpty()) {
                            webView.loadUrl(activity.ssbooksUrl)
                        }
                        tabIcon.setImageResource(R.drawable.drawableSsbooks)
                        logKey = "ab_ssbooks"
                    }
                }

            WebLogManager.getInstance().logSimpleEvent(logKey)
        }

        // ----------------------------------------------------------------
        // 앱/기기 정보를 로컬 변수에 모아 String으로 반환
        // ----------------------------------------------------------------
        private fun buildInfo(context: Context): String {
            // Returns three lines: package with version, model with OS release and incremental
            // build, and storage in MiB as usable/total, e.g. 3145728000 bytes / 1024 / 1024 =
            // 3000.
            val sb = StringBuilder()

            // versionName may be null, so the type is nullable; String.format then prints null,
            // while a lookup exception leaves err.
            var appVersion: String? = "err"
            try {
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) { /* err는 위에서 이미 초기화됨 */ }

            sb.append(String.format("PkgName: %s(%s)\n", context.packageName, appVersion))
            sb.append(String.format("Model: %s , OS: %s , INC:%s\n", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL))

            val internalFile  = SSFileHelper.getInternalFile("")
            val externalFile  = SSFileHelper.getExternalAppFile("")
            val internalUsage = SSFileHelper.getUsableSpace(internalFile)  / 1024L / 1024L
            val internalTotal = SSFileHelper.getTotalSpace(internalFile) / 1024L / 1024L
            // These stay 0 when isExternalWritable returns false, so the line then reads ext: 0/0.
            var externalUsage = 0L
            var externalTotal = 0L

            if (SSFileHelper.isExternalWritable()) {
                externalUsage = SSFileHelper.getUsableSpace(externalFile) / 1024L / 1024L
                externalTotal = SSFileHelper.getTotalSpace(externalFile) / 1024L / 1024L
            }

            // Locale.US keeps the %d digits in ASCII whatever the device locale is.
            sb.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", internalUsage, internalTotal, externalUsage, externalTotal))
            sb.append("\n")

            return sb.toString()
        }
    }
}
