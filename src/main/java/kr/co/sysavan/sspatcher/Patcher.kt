package kr.co.sysavan.sspatcher

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Patch check: fetches the version file and the file list from the patch server, hands the files
 * whose local copy differs from the list to the check listener, downloads the ones it enqueues and
 * completes. Also reports the network state and shows the server's event popup.
 */
class Patcher private constructor() {

    enum class NetworkType { None, Airplane, ThreeG, Wifi }

    enum class PatcherState { StateNone, StateDownloadVersion, StateDownloadList, StateDiffList, StateEnd }

    /** version: the lowest app version the list is for; localPath: the list file's name. */
    class UpdateInfo(val version: Float = 0f, val localPath: String = "", val popup: String = "")

    class ListConfig {
        var data: String = ""
    }

    fun interface ClosedListener {
        fun onClosed(closed: Boolean)
    }

    /** The files to download: url, checksum, local path under the internal (or external app) folder. */
    class Downloader {
        internal class Entry(val url: String, val checksum: String, val localPath: String, val internal: Boolean)
        internal val queue = ArrayList<Entry>()

        @Synchronized
        fun enqueue(url: String, checksum: String, localPath: String, internal: Boolean) {
            queue.add(Entry(url, checksum, localPath, internal))
        }
    }

    private var application: Application? = null
    private var activity: Activity? = null
    private var cmsId = ""
    private var appId = ""
    private var cooldownEnabled = false
    private var showProgress = false
    private var suppressDismiss = false
    private var legacyMode = false
    private var state = PatcherState.StateNone
    private var updateInfo = UpdateInfo()
    private var prevListConfig: ListConfig? = null
    private val downloader = Downloader()

    private var legacyCheckListener: ((String, Patcher) -> Boolean)? = null
    private var checkListener: ((String, Patcher, Downloader) -> Boolean)? = null
    private var downloadStatusListener: ((Int, Int) -> Unit)? = null
    private var closedListener: ClosedListener? = null
    private var completeListener: (() -> Unit)? = null
    private var firstTimeListener: (() -> Unit)? = null

    /** Also bases the shared context the file helpers use on the application. */
    fun setApplication(app: Application) {
        application = app
        SharedAppContext.rebase(app)
    }
    fun setActivity(act: Activity) { activity = act }
    fun setCooldownEnabled(enabled: Boolean) { cooldownEnabled = enabled }
    fun setShowProgress(show: Boolean) { showProgress = show }
    fun setSuppressDismiss(suppress: Boolean) { suppressDismiss = suppress }
    fun setLegacyMode(legacy: Boolean) { legacyMode = legacy }
    fun setLegacyCheckListener(l: (String, Patcher) -> Boolean) { legacyCheckListener = l }
    fun setCheckListener(l: (String, Patcher, Downloader) -> Boolean) { checkListener = l }
    fun setDownloadStatusListener(l: (Int, Int) -> Unit) { downloadStatusListener = l }
    fun setClosedListener(l: ClosedListener) { closedListener = l }
    fun setCompleteListener(l: () -> Unit) { completeListener = l }
    fun setFirstTimeListener(l: () -> Unit) { firstTimeListener = l }
    fun getDownloader(): Downloader = downloader
    fun getPrevListConfig(): ListConfig? = prevListConfig
    fun setPrevListConfig(config: ListConfig) { prevListConfig = config }
    fun setUpdateInfo(info: UpdateInfo) { updateInfo = info }
    fun getVersionFileName(): String = "version.json"

    private fun prefs() = application!!.getSharedPreferences("sspatcher", Context.MODE_PRIVATE)

    /** Remembers the ids and loads the list saved by the last check. */
    fun start(cmsId: String, appId: String) {
        this.cmsId = cmsId
        this.appId = appId
        state = PatcherState.StateNone
        val latest = prefs().getString("latest_list", "") ?: ""
        val text = if (latest.isEmpty()) null else SSFileHelper.readTextUtf8(SSFileHelper.getInternalFile(latest))
        prevListConfig = text?.let { ListConfig().apply { data = JSONObject(it).optString("data", "") } }
    }

    fun startCheck() {
        val prefs = prefs()
        if (!prefs.getBoolean("installed", false)) {
            prefs.edit().putBoolean("installed", true).apply()
            firstTimeListener?.invoke()
        }
        // With the cooldown on, a check within COOLDOWN_MS of the last finished one is skipped.
        if (cooldownEnabled && System.currentTimeMillis() - prefs.getLong("last_check", 0) < COOLDOWN_MS) {
            state = PatcherState.StateEnd
            completeListener?.invoke()
            return
        }
        moveToState(PatcherState.StateDownloadVersion)
    }

    fun moveToState(next: PatcherState) {
        state = next
        when (next) {
            PatcherState.StateDownloadVersion -> {
                updateInfo = UpdateInfo()
                val dl = LiteFileDownloadManager("$BASE_URL$cmsId/$appId/${getVersionFileName()}")
                dl.setListener(DownloadListCallback(this, dl))
                dl.start()
            }
            PatcherState.StateDownloadList -> {
                if (updateInfo.localPath.isEmpty()) return moveToState(PatcherState.StateEnd)
                val dl = LiteFileDownloadManager("$BASE_URL$cmsId/$appId/${updateInfo.localPath}")
                dl.setListener(DiffListCallback(this, dl, updateInfo))
                dl.start()
            }
            PatcherState.StateDiffList -> checkFiles()
            PatcherState.StateEnd -> end()
            PatcherState.StateNone -> {}
        }
    }

    /** Lists the files whose local copy is missing or differs and asks the listener which to get. */
    private fun checkFiles() {
        val list = JSONArray(prevListConfig?.data ?: "[]")
        val toUpdate = JSONArray()
        for (i in 0 until list.length()) {
            val entry = list.getJSONObject(i)
            val local = SSFileHelper.getInternalFile(urlToLocalPath(entry.optString("url")))
            if (!SSFileHelper.getMD5(local).equals(entry.optString("checksum"), ignoreCase = true)) toUpdate.put(entry)
        }
        if (toUpdate.length() == 0) return moveToState(PatcherState.StateEnd)
        val json = toUpdate.toString()
        // A listener returning true enqueues the files itself and calls redownloadImages later.
        val handled = if (legacyMode) legacyCheckListener?.invoke(json, this) else checkListener?.invoke(json, this, downloader)
        if (handled != true) {
            for (i in 0 until toUpdate.length()) {
                val entry = toUpdate.getJSONObject(i)
                downloader.enqueue(entry.optString("url"), entry.optString("checksum"), urlToLocalPath(entry.optString("url")), true)
            }
            redownloadImages()
        }
    }

    /** Downloads the enqueued files one by one, reporting (done, total) after each, then ends. */
    fun redownloadImages() {
        val entries = synchronized(downloader) { ArrayList(downloader.queue).also { downloader.queue.clear() } }
        val progress = if (showProgress && activity != null && entries.isNotEmpty()) android.app.ProgressDialog.show(activity, null, null) else null
        fun next(index: Int) {
            if (index >= entries.size) {
                progress?.dismiss()
                return moveToState(PatcherState.StateEnd)
            }
            val entry = entries[index]
            val dl = LiteFileDownloadManager(entry.url)
            dl.setListener(object : LiteFileDownloadManager.DownloadListener {
                override fun onFinished(statusCode: Int, downloadSuccessful: Boolean, timeouted: Boolean) {
                    if (downloadSuccessful) {
                        SSFileHelper.writeBytes(if (entry.internal) SSFileHelper.getInternalFile(entry.localPath) else SSFileHelper.getExternalAppFile(entry.localPath), dl.data)
                    }
                    downloadStatusListener?.invoke(index + 1, entries.size)
                    next(index + 1)
                }
            })
            dl.start()
        }
        next(0)
    }

    private fun end() {
        if (updateInfo.localPath.isEmpty() && !suppressDismiss && activity != null) {
            // No version info: unless the game starts without it, tell the user and close.
            val act = activity!!
            AlertDialog.Builder(act).setMessage(kr.co.sysavan.ssgamelib.R.string.sspatcher_network_error).setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> act.finish() }.show()
            return
        }
        if (updateInfo.localPath.isNotEmpty()) prefs().edit().putLong("last_check", System.currentTimeMillis()).apply()
        completeListener?.invoke()
    }

    fun parseUpdateInfo(text: String): UpdateInfo = try {
        val json = JSONObject(text)
        UpdateInfo(json.optDouble("version", 0.0).toFloat(), json.optString("list", ""), json.optString("popup", ""))
    } catch (e: Exception) {
        Logger.warn("sspatcher", e.toString())
        UpdateInfo()
    }

    /** The app's version name as a number, e.g. "1.2.3" gives 1.2. */
    fun getVersionNumber(): Float {
        val app = application ?: return 0f
        val name = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        return Regex("^\\d+(\\.\\d+)?").find(name)?.value?.toFloat() ?: 0f
    }

    fun readVersionBytes(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /** The list file the next start loads as the previous list. */
    fun saveLatestListFileOf(localPath: String) {
        prefs().edit().putString("latest_list", localPath).apply()
    }

    /** Shows the event popup image of the version file; a tap closes it. False when there is none. */
    fun showPopupIn(parent: ViewGroup): Boolean {
        if (updateInfo.popup.isEmpty()) return false
        val image = ImageView(parent.context)
        parent.addView(image, ViewGroup.LayoutParams(-1, -1))
        image.setOnClickListener { closedListener?.onClosed(state == PatcherState.StateEnd) }
        val dl = LiteFileDownloadManager(updateInfo.popup)
        dl.setListener(object : LiteFileDownloadManager.DownloadListener {
            override fun onFinished(statusCode: Int, downloadSuccessful: Boolean, timeouted: Boolean) {
                if (downloadSuccessful) image.setImageBitmap(BitmapFactory.decodeByteArray(dl.data, 0, dl.data.size))
            }
        })
        dl.start()
        return true
    }

    fun isNetworkConnected(): Boolean = application?.let { isNetworkConnected(it) } ?: false

    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    @Suppress("DEPRECATION")
    fun getNetworkType(): NetworkType {
        val app = application ?: return NetworkType.None
        if (Settings.Global.getInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0) return NetworkType.Airplane
        val info = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return when {
            info == null || !info.isConnected -> NetworkType.None
            info.type == ConnectivityManager.TYPE_MOBILE -> NetworkType.ThreeG
            else -> NetworkType.Wifi
        }
    }

    /** As the game names patch files: the URL path without its first slash, "/" turned to "_". */
    private fun urlToLocalPath(url: String): String = (android.net.Uri.parse(url).path ?: "/").substring(1).replace("/", "_")

    companion object {
        /** The patch server; a setting of this code (sysavan.server points it elsewhere). */
        const val BASE_URL = "https://patch.example/patch/"
        const val COOLDOWN_MS = 10 * 60 * 1000L
        private val instance = Patcher()

        fun getInstance(): Patcher = instance
    }
}
