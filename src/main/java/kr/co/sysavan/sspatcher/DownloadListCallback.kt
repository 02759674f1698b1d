package kr.co.sysavan.sspatcher

import java.net.HttpURLConnection

/**
 * This will be used to download and save the updatefile list.
 */
class DownloadListCallback(private val patcher: Patcher, private val downloader: LiteFileDownloadManager):LiteFileDownloadManager.DownloadListener {
    /**
     * If the update file list was downloaded, check version number and next state.
     * If not, reset the update info and stop patcher.
     * @see kr.co.sysavan.sspatcher.LiteFileDownloadManager.DownloadListener
     */
    override fun onFinished(statusCode: Int, downloadSuccessful: Boolean, timeouted: Boolean) {
        // The list is parsed only when downloadSuccessful is true and timeouted is false. Every
        // other combination clears the update info and ends.
        if (timeouted || !downloadSuccessful) {
            // stop update state
            patcher.setUpdateInfo(Patcher.UpdateInfo())
            patcher.moveToState(Patcher.PatcherState.StateEnd)
        } else {
            // A non-200 status returns without moving to any state.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return
            }
            val text = downloader.text
            val updateInfo = patcher.parseUpdateInfo(text)
            patcher.setUpdateInfo(updateInfo)

            //save version file
            SSFileHelper.writeText(SSFileHelper.getInternalFile(patcher.getVersionFileName()), text)

            // check version number
            val newVersion = updateInfo.version
            val curVersion = patcher.getVersionNumber()
            // Both versions are scaled to thousandths and truncated. For example, 1.2341 and
            // 1.2349 both become 1234 and compare equal.
            val nextState = if ((curVersion * 1000).toInt() >= (newVersion * 1000).toInt())
                Patcher.PatcherState.StateDownloadList
            else
                Patcher.PatcherState.StateEnd

            // move on the next state about the result
            patcher.moveToState(nextState)
        }
    }
}
