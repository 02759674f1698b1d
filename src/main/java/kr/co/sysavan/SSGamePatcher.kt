/*
 * Connects a native or Unity game to the Patcher library for downloading patch files, and shows
 * its event popup. The public entry points store ids and references in shared fields, then post a
 * Msg to a Handler on the main looper, which runs setup, resumes downloads or shows the popup
 * there. initPatcherInternal registers Patcher listeners that pass each event through
 * commonQueueMessage's run either to the external native functions or to patcherUnityHandler,
 * depending on isUnity at the time the event fires. Every local file name comes from
 * convertUrlToLocalPath, so the lookup helpers find the same files that were enqueued.
 * setActivity, setApplication, setQueueMessage and the Unity settings must come before
 * initPatcher, since setup reads act and app once.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.DigestInputStream
import java.security.MessageDigest

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.sspatcher.Patcher
import kr.co.sysavan.sspatcher.SSFileHelper
import kr.co.sysavan.sspatcher.WebLogManager

import org.json.JSONArray
import org.json.JSONException

object SSGamePatcher {

    enum class Msg {
        InitPatcher,
        ResumePatcher,
        ShowEvents
    }

    // Hex MD5 of the file, or an empty string if it cannot be read
    @JvmStatic
    fun calcMD5(path: String): String {
        var result = ""
        val file = File(path)
        if (file.exists() && file.canRead() && file.isFile) {
            var inputStream: FileInputStream? = null
            try {
                inputStream = FileInputStream(path)
                val digest = MessageDigest.getInstance("MD5")
                val digestInputStream = DigestInputStream(inputStream, digest)
                // The bytes read into buf are thrown away; reading through DigestInputStream is
                // what feeds every byte into digest.
                val buf = ByteArray(8192)
                while (true) {
                    val n = digestInputStream.read(buf)
                    if (n == -1) {
                        break
                    }
                }
                val hash = digest.digest()
                // BigInteger(1, hash) reads the bytes as a positive number and %032x pads it back
                // to 32 hex digits, so a hash whose first byte is 0x00 still keeps its leading
                // zeros.
                result = String.format("%032x", BigInteger(1, hash))
            } catch (e: Exception) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e2: Exception) {
                    }

                }
            }
        }
        return result
    }

    // Flattens the URL path into a single local file name
    @JvmStatic
    fun convertUrlToLocalPath(url: String): String {
        var localFilePath = ""
        if (url.length > 0) {
            val uri = Uri.parse(url)
            val path: String? = uri.path
            if (path != null) {
                localFilePath = path.substring(1)
                localFilePath = localFilePath.replace("/", "_")
            }
        }
        return localFilePath
    }

    @JvmStatic
    fun getListConfig(): String {
        // Returns the data of the previous list config, or "" when there is no config or it has no
        // data.
        val listConfig = Patcher.getInstance().getPrevListConfig()
        if (listConfig != null && listConfig.data != null) {
            return listConfig.data
        } else {
            return ""
        }
    }

    @JvmStatic
    fun getPatchFilePath(url: String): String {
        val localFile = convertUrlToLocalPath(url)
        // Resolves the flattened name inside internal storage, so this path is the one the check
        // listener's enqueue call targets.
        return SSFileHelper.getInternalFile(localFile).absolutePath
    }

    @JvmStatic
    fun getTextDataFromUrl(url: String): String {
        val localFile = convertUrlToLocalPath(url)
        return SSFileHelper.readTextUtf8(SSFileHelper.getInternalFile(localFile)) ?: ""
    }

    @JvmStatic
    fun initPatcher(cmsId: String, appId: String) {
        this.cmsId = cmsId
        this.appId = appId
        // Only stores the ids and posts a message, so it may be called from any thread; the real
        // setup runs later on the main looper and reads these fields then.
        handler.sendEmptyMessage(Msg.InitPatcher.ordinal)
    }

    @JvmStatic
    fun initPatcherInternal() {
        WebLogManager.getInstance().setServerUrl(webLogUrl)
        // The web log is initialised only when setApplication has already supplied an Application.
        app?.let { WebLogManager.getInstance().init(it, cmsId, appId, "") }

        val patcher = Patcher.getInstance()
        act?.let {
            patcher.setActivity(it)
        }
        app?.let {
            patcher.setApplication(it)
        }
        patcher.start(cmsId, appId)
        patcher.setShowProgress(false)
        // Legacy check events pass the raw JSON to the Unity handler, and nothing is enqueued
        // here.
        patcher.setLegacyCheckListener { jsonData, _ ->

            commonQueueMessage?.let {
                it.run {
                    onUnityCheckToBeUpdatedFileUnity(jsonData)
                }
            }

            true
        }
        patcher.setCheckListener { jsonData, _, listToUpdate ->

            // The native side filters the list on the GL thread, then the patcher resumes on the main thread
            commonQueueMessage?.let {
                it.run {
                    // The native filter returns a JSON array of objects with "url" and "checksum",
                    // and each entry is enqueued under its flattened local name.
                    val jsonToBeFiltered = onCheckToBeUpdatedFile(jsonData)
                    if (jsonToBeFiltered.length > 0) {
                        try {
                            val jsonArray = JSONArray(jsonToBeFiltered)
                            if (jsonArray.length() > 0) {
                                var index = 0
                                // Walks indices 0 to length-1: with two entries, index 0 gives
                                // j=1, and 1<2 so index becomes 1; then j=2 ends the loop.
                                while (true) {
                                    val j = index + 1
                                    jsonArray.getJSONObject(index)?.let {
                                        val url = it.optString("url")
                                        val checksum = it.optString("checksum")
                                        val localFilePath = convertUrlToLocalPath(url)
                                        listToUpdate.enqueue(url, checksum, localFilePath, true)
                                    }
                                    if (j >= jsonArray.length()) {
                                        break
                                    }
                                    index = j
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    // The resume is posted even when the filter returns "" or an empty array, so
                    // the patcher continues with whatever listToUpdate holds; with no queue
                    // message set, neither filtering nor resuming happens.
                    handler.sendEmptyMessage(Msg.ResumePatcher.ordinal)
                }
            }
            true
        }
        patcher.setDownloadStatusListener { downloadState, progress ->

            commonQueueMessage?.let {
                it.run {
                    // isUnity is read each time an event fires, so a later setUnityMode call
                    // changes where later events go.
                    if (isUnity) {
                        onUnityNotiDownloadStatus(downloadState, progress)
                    } else {
                        onNotiDownloadStatus(downloadState, progress)
                    }
                }
            }

        }
        patcher.setClosedListener { closed ->

            commonQueueMessage?.let {
                it.run {
                    if (isUnity) {
                        onUnityEventPopupClosed(closed)
                    } else {
                        onEventPopupClosed(closed)
                    }
                }
            }

        }
        patcher.setCompleteListener {
            // The web log is sent before completion is reported to the game.
            WebLogManager.getInstance().sendLogToServer()

            commonQueueMessage?.let {
                it.run {
                    if (isUnity) {
                        onUnityPatchComplete()
                    } else {
                        onPatchComplete()
                    }
                }
            }
        }
        patcher.setFirstTimeListener {

            commonQueueMessage?.let {
                it.run {
                    if (isUnity) {
                        onUnityFirstTimeAppInstall()
                    } else {
                        onFirstTimeAppInstall()
                    }
                }
            }

        }
        // The check starts only after every listener above has been registered.
        patcher.startCheck()
    }

    @JvmStatic
    fun isPatchFileExist(url: String): Boolean {
        val localFile = convertUrlToLocalPath(url)
        val obj = SSFileHelper.getInternalFile(localFile)
        return obj.exists()
    }

    /**
     * These are implemented in native code, so calling one before its library is loaded throws
     * UnsatisfiedLinkError.
     */
    @JvmStatic
    external fun onCheckToBeUpdatedFile(jsonData: String): String

    @JvmStatic
    external fun onEventPopupClosed(closed: Boolean)

    @JvmStatic
    external fun onFirstTimeAppInstall()

    @JvmStatic
    external fun onNotiDownloadStatus(downloadState: Int, progress: Int)

    @JvmStatic
    external fun onPatchComplete()

    /**
     * Set by initPatcher and read by initPatcherInternal.
     */
    var cmsId: String = ""
    var appId: String = ""

    var isUnity: Boolean = false
    var act: Activity? = null
    var app: Application? = null
    var commonQueueMessage: CommonGLQueueMessage? = null

    /**
     * Log server URL given to WebLogManager during setup.
     */
    private const val webLogUrl = "http://log.example/q.php"

    /**
     * When this is null, the onUnity forwarding functions below do nothing.
     */
    var patcherUnityHandler: SSGamePatcherUnityHandler? = null

    @JvmStatic
    fun onUnityCheckToBeUpdatedFileUnity(jsonData: String) {
        patcherUnityHandler?.onUnityCheckToBeUpdatedFileUnity(jsonData)
    }

    @JvmStatic
    fun onUnityEventPopupClosed(closed: Boolean) {
        patcherUnityHandler?.onUnityEventPopupClosed(closed)
    }

    @JvmStatic
    fun onUnityFirstTimeAppInstall() {
        patcherUnityHandler?.onUnityFirstTimeAppInstall()
    }

    @JvmStatic
    fun onUnityNotiDownloadStatus(downloadState: Int, progress: Int) {
        patcherUnityHandler?.onUnityNotiDownloadStatus(downloadState, progress)
    }

    @JvmStatic
    fun onUnityPatchComplete() {
        patcherUnityHandler?.onUnityPatchComplete()
    }

    /**
     * Follows the same parse, enqueue and resume steps as the check listener, but takes
     * already-filtered JSON from the caller and enqueues on Patcher's downloader; without a queue
     * message it does nothing.
     */
    @JvmStatic
    fun resumeCheckToBeUpdatedFile(jsonToBeFiltered: String) {
        commonQueueMessage?.let {
            it.run {
                if (jsonToBeFiltered.length > 0) {
                    try {
                        val dm = Patcher.getInstance().getDownloader()
                        val jsonArray = JSONArray(jsonToBeFiltered)
                        if (jsonArray.length() > 0) {
                            var index = 0
                            while (true) {
                                val j = index + 1
                                jsonArray.getJSONObject(index)?.let {
                                    val url = it.optString("url")
                                    val checksum = it.optString("checksum")
                                    val localFilePath = convertUrlToLocalPath(url)
                                    dm.enqueue(url, checksum, localFilePath, true)
                                }
                                if (j >= jsonArray.length()) {
                                    break
                                }
                                index = j
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
                handler.sendEmptyMessage(Msg.ResumePatcher.ordinal)
            }
        }
    }

    @JvmStatic
    fun setActivity(activity: Activity) {
        this.act = activity
    }

    @JvmStatic
    fun setApplication(application: Application) {
        this.app = application
        // Unlike setActivity, this also reaches Patcher right away instead of waiting for
        // initPatcherInternal.
        Patcher.getInstance().setApplication(application)
    }


    @JvmStatic
    fun setQueueMessage(q: CommonGLQueueMessage) {
        this.commonQueueMessage = q
    }

    @JvmStatic
    fun setStartWithoutVersionInfo(startWithoutVersionInfo: Boolean) {
        // Passes the flag straight to setSuppressDismiss.
        Patcher.getInstance().setSuppressDismiss(startWithoutVersionInfo)
    }

    @JvmStatic
    fun setUnityHandler(h: SSGamePatcherUnityHandler) {
        this.patcherUnityHandler = h
    }

    @JvmStatic
    fun setUnityMode(isUnity: Boolean) {
        this.isUnity = isUnity
        // One flag sets both this object's event routing and Patcher's legacy mode.
        Patcher.getInstance().setLegacyMode(isUnity)
    }

    /**
     * msg.what must be a Msg ordinal, since handleMessage indexes Msg.values() with it.
     */
    var handler: Handler = object: Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(Msg.values()[msg.what]) {
                Msg.InitPatcher -> initPatcherInternal()
                Msg.ResumePatcher -> Patcher.getInstance().redownloadImages()
                Msg.ShowEvents -> showEventsInternal()
            }
        }
    }

    @JvmStatic
    fun showEvents() {
        // Posted so that the view work in showEventsInternal runs on the main thread.
        handler.sendEmptyMessage(Msg.ShowEvents.ordinal)
    }

    // Shows the event popup in a full-screen layout over the activity content
    @JvmStatic
    fun showEventsInternal() {
        act?.let {
            // Requires the content view to be a FrameLayout; does nothing if no activity has been
            // set.
            val contentView = it.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val rl = RelativeLayout(it)
            rl.layoutParams = params
            contentView.addView(rl)
            // If no popup is shown, the overlay is removed at once so an empty full-screen layout
            // is not left over the content.
            if(Patcher.getInstance().showPopupIn(rl)) {
                val patcher = Patcher.getInstance()
                // This listener removes the layout and forwards the closed flag like the one
                // registered in initPatcherInternal, which it replaces.
                patcher.setClosedListener(object : Patcher.ClosedListener {
                    override fun onClosed(closed: Boolean) {
                        contentView.removeView(rl)
                        commonQueueMessage?.run { if (isUnity) onUnityEventPopupClosed(closed) else onEventPopupClosed(closed) }
                    }
                })
            } else {
                contentView.removeView(rl)
            }
        }
    }

    /**
     * Adds no members to CommonGLQueueMessage.
     */
    interface SSGamePatcherQueueMessage : CommonGLQueueMessage

    /**
     * Receives the same events as the external native functions when isUnity is true.
     */
    interface SSGamePatcherUnityHandler {
        fun onUnityCheckToBeUpdatedFileUnity(jsonData: String)
        fun onUnityEventPopupClosed(closed: Boolean)
        fun onUnityFirstTimeAppInstall()
        fun onUnityNotiDownloadStatus(downloadState: Int, progress: Int)
        fun onUnityPatchComplete()
    }
}
