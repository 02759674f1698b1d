package kr.co.sysavan.sspatcher

import android.util.Log
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * This will be used to download the different update file list and save them.
 * After download it will save the list to use for next updates.
 */
class DiffListCallback(private val patcher: Patcher, private val downloader: LiteFileDownloadManager, private val updateInfo:Patcher.UpdateInfo):LiteFileDownloadManager.DownloadListener {
    /**
     * If the update file list was downloaded, check list data and next state.
     * If not, stop patcher.
     * @see kr.co.sysavan.sspatcher.LiteFileDownloadManager.DownloadListener
     */
    override fun onFinished(statusCode: Int, downloadSuccessful: Boolean, timeouted: Boolean) {
        // As in DownloadListCallback, only downloadSuccessful true with timeouted false reaches
        // the parsing branch.
        if (timeouted || !downloadSuccessful) {
            patcher.moveToState(Patcher.PatcherState.StateEnd)
        }
        else {
            // A non-200 status returns and leaves the state unchanged.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return
            }
            val listConfig = Patcher.ListConfig()
            val text: String = patcher.readVersionBytes(downloader.data)
            var isListValid: Boolean
            try {
                // A missing "data" key gives "" and ends below. Only malformed JSON marks the list
                // invalid.
                listConfig.data =JSONObject(text).optString("data", "")
                isListValid = true
            } catch (e: JSONException) {
                Logger.warn("sspatcher", e.toString())
                isListValid = false
            }
            if (!isListValid) {
                Log.d("sspatcher", "Update files are not found.")
                patcher.moveToState(Patcher.PatcherState.StateEnd)
                return
            }

            // An empty list ends without saving anything.
            val nextState = if (listConfig.data.isNotEmpty()) {
                patcher.saveLatestListFileOf(this.updateInfo.localPath)
                patcher.setPrevListConfig(listConfig)
                // The path resolves under the internal files directory, so a localPath escaping it
                // throws IllegalArgumentException after the two calls above have already run.
                SSFileHelper.writeText(SSFileHelper.getInternalFile(updateInfo.localPath), text)
                Patcher.PatcherState.StateDiffList
            } else {
                Patcher.PatcherState.StateEnd
            }
            patcher.moveToState(nextState)
        }
    }
}
