package kr.co.sysavan.ssboard

import android.app.Activity
import android.app.Dialog

/**
 * Shows the board full screen over the activity. The page's close command or the back key closes
 * it, and then the config's result listener hears of it.
 */
object SSBoardLauncher {
    var isLoggingEnabled = false

    @JvmStatic
    fun showBoard(activity: Activity, config: Config) {
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        val board = SSBoardWebView(activity)
        dialog.setContentView(board)
        dialog.setOnDismissListener { config.getResultListener()?.onClose() }
        board.loadConfig(config, object : SSBoardWebView.CloseListener {
            override fun onClose() = dialog.dismiss()
        })
        dialog.show()
    }
}
